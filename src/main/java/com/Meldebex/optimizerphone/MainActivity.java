/*
 * Runs the home screen. It holds a three-page pager whose page changes report screen tracking and
 * create a native ad the first time the middle page is shown under the right conditions. On create
 * it applies the analytics opt-out preference. It then reads launch extras to jump straight into
 * the junk, memory or CPU screens, and starts the startup flow unless a message came with the
 * launch. Each resume schedules, one second later, a one-time build of a second two-page pager and
 * a refresh through HomeController that consumes pending flags in DefaultLists; pause cancels that
 * schedule. Back needs two presses within two seconds to exit, and ambient temperature readings
 * are written into DefaultLists.
 */
package com.Meldebex.optimizerphone;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Meldebex.optimizerphone.adapter.MainPagerAdapter;
import com.Meldebex.optimizerphone.adapter.SecondPagerAdapter;
import com.Meldebex.optimizerphone.boost.HibernateListActivity;
import com.Meldebex.optimizerphone.boost.OKBoostedActivity;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;

public class MainActivity extends FragmentActivity implements SensorEventListener
{
    // Boost /////////////////////////////////////////////////////////////////////////////////
    public static ImageButton memoryBoostButton;
    /**
     * Static so other classes can reach the buttons without a reference to this activity; nothing
     * in this class assigns them.
     */
    public static ImageButton junkFilesButton;
    public static ImageButton cpuCoolerButton;
    // Secure ////////////////////////////////////////////////////////////////////////////////
    public static ImageButton appManagerButton;
    public static ImageButton gameBoosterButton;
    public static ImageButton privacyCleanerButton;
    private ViewPager pager;
    /**
     * Keeps the adapter so the pager's fragments stay tied to this activity's support fragment
     * manager.
     */
    private MainPagerAdapter pagerAdapter;
    // Second ViewPager //////////////////////////////////////////////////////////////////////
    private ViewPager pager2;
    private SecondPagerAdapter secondPagerAdapter;
    private LinearLayout navi1Layout,navi2Layout;
    /**
     * Stays null until page 1 is first shown while online with ads enabled, and is kept after that
     * so the ad is built only once.
     */
    private NativeExpressAdView adView;
    // Others ////////////////////////////////////////////////////////////////////////////////
    private HomeController homeController;
    private StartupController startupController;
    /**
     * exitPending is the two-second window for a second back press; launchedWithMessage is set
     * from the extras and stops the startup flow.
     */
    private boolean exitPending,launchedWithMessage;
    /**
     * Kept as a field so onPause can remove the delayed resume work it posted.
     */
    private final Handler resumeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // With a limit of 3 and three pages, every page stays alive, so swiping never rebuilds a
        // page's fragment.
        pager.setOffscreenPageLimit(3);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    switch (position) {
                        case 0: {
                            // The three flags mark which page is current; exactly one is true for
                            // each position.
                            AppUtils.trackScreen(true, false, false);
                            break;
                        }
                        case 1: {
                            AppUtils.trackScreen(false, true, false);
                            // If the device is offline or the "ads" preference is off, no ad is
                            // made, and the check runs again on the next visit to page 1.
                            if (adView == null) {
                                if (AppUtils.isOnline(MainActivity.this) && AppUtils.getBoolPref(MainActivity.this, "ads", true)) {
                                    adView = AppUtils.createAdView(MainActivity.this);
                                }
                            }
                            break;
                        }
                        case 2: {
                            AppUtils.trackScreen(false, false, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Tracker setup and the opt-out are wrapped together, so a failure in either one is
        // ignored and the screen still loads.
        try
        {
            AppAndroidOptimizer app = (AppAndroidOptimizer) getApplication();
            app.initTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
            // Only switches the opt-out on when the "analytics" preference (default true) is
            // false; nothing here switches it back off.
            if (AppUtils.getBoolPref(this, "analytics", true) == false)
            {
                if (GoogleAnalytics.getInstance(this).getAppOptOut() == false)
                {
                    GoogleAnalytics.getInstance(this).setAppOptOut(true);
                }
            }
        }
        catch (Exception e3) {}
        try
        {
            com.mobilesdk.c.a.a(this);
        }
        catch (Exception e4) {}
        // Check activity intent and open different activity if needed
        try
        {
            Bundle extras = getIntent().getExtras();
            // Each key is checked on its own, so an intent with several keys starts several
            // screens in the order junk, memory, CPU, and the last one ends up on top.
            if (extras != null)
            {
                String showMessage = extras.getString("show_message");
                if (showMessage != null) // message
                {
                    launchedWithMessage = true;
                    // Showing a message marks the launch so the startup flow below is skipped.
                    AppUtils.handleMessage(this, extras);
                }
                String junkSize = extras.getString("totalJunkSize");
                if (junkSize != null) // junk files
                {
                    // open junk apps activity
                    Intent intent = new Intent(this, AppCacheListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
                String memSize = extras.getString("totalRamSize");
                if (memSize != null) // total ram size
                {
                    // open memory boost activity
                    Intent intent = new Intent(this, AppMemListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
                String cpuInfo = extras.getString("cpuTemp");
                if (cpuInfo != null) // cpu info
                {
                    // open cpu cooler activity
                    Intent intent = new Intent(this, CpuCoolDownActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            }
        }
        catch (Exception e) {}
        // Runs after any forwarded screen has been started, so the pager is still set up for when
        // the user comes back.
        AppUtils.initPager(MainActivity.this, pager);
        if (launchedWithMessage == false) {
            // start startup controller
            startupController = new StartupController(this);
            startupController.startFlow();
        }
    }

    public void onClickMemoryBost(View view) {
        try {
            // The default "1" parses to a timestamp near the epoch, so a first-ever press always
            // counts as long ago and opens the boost list.
            String boostedTime = AppUtils.getStringPref(this, "boosted_memory", "1");
            long lastBoosted = AppUtils.parseLong(boostedTime, 0L);
            long now = System.currentTimeMillis() - lastBoosted;
            // Example: a boost 60 s ago gives 60000, which is not above 90000, so the
            // already-boosted screen opens; at 100 s it gives 100000 and the boost list opens.
            if (now > 90 * 1000) // 1.5 minutes
            {
                Intent intent = new Intent(MainActivity.this, AppMemListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } else {
                Intent intent = new Intent(MainActivity.this, OKBoostedActivity.class);
                intent.putExtra("ops", 1);
                intent.putExtra("boosted", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
        catch (Exception e) { // there was an error, let's boost normally
            // The fallback opens the boost list without the slide animation.
            Intent intent = new Intent(MainActivity.this, AppMemListActivity.class);
            startActivity(intent);
        }
    }

    public void onClickJunkFiles(View view)
    {
        Intent intent = new Intent(MainActivity.this, AppCacheListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void onClickCpuCooler(View view)
    {
        Intent intent = new Intent(MainActivity.this, CpuCoolDownActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void onClickAppManager(View view)
    {
        Intent intent = new Intent(MainActivity.this, AppManagerListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void onClickGameBooster(View view)
    {
        Intent intent = new Intent(MainActivity.this, AppGameBoostActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void onClickPrivacyCleaner(View view)
    {
        Intent intent = new Intent(MainActivity.this, PrivacyCleanerActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void onClickBatteryTips(View view)
    {
        Intent intent = new Intent(MainActivity.this, BatteryTipsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void onClickPhoneInfo(View view)
    {
        Intent intent = new Intent(MainActivity.this, SysPhoneInfoActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void onClickHibernateApps(View view)
    {
        Intent intent = new Intent(MainActivity.this, HibernateListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void onClickShareApp(View view)
    {
        AppUtils.shareApp(MainActivity.this, getString(R.string.delete_junk_free_space));
    }

    @Override
    public void onBackPressed()
    {
        try {
            // An open confirm dialog takes the back press and is dismissed; the exit logic is not
            // reached.
            if (AppUtils.confirmDialog != null && AppUtils.confirmDialog.showing) {
                AppUtils.dismissConfirm();
            } else {
                if (exitPending) {
                    super.onBackPressed();
                } else {
                    // The first press only arms the flag and shows a hint. A second press within
                    // 2000 ms exits, and after that the flag is cleared again.
                    exitPending = true;
                    Toast.makeText(this, getString(R.string.tap_again_to_exit), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
                }
            }
        } catch (Exception e) {
            // If anything in the checks throws, back behaves as normal so the user is never stuck
            // on this screen.
            super.onBackPressed();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try {
            // Setup is delayed by 1000 ms after each resume, and a pause within that time cancels
            // it. The pager2 == null guard makes the second pager's setup happen once, while
            // homeController.resume() and the pending refreshes run on every resume.
            resumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pager2==null) {
                        pager2 = (ViewPager) findViewById(R.id.pager2);
                        secondPagerAdapter = new SecondPagerAdapter(getSupportFragmentManager());
                        pager2.setAdapter(secondPagerAdapter);
                        pager2.setOffscreenPageLimit(2);
                        navi1Layout = (LinearLayout) findViewById(R.id.navi1);
                        navi2Layout = (LinearLayout) findViewById(R.id.navi2);
                        pager2.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageSelected(int position) {
                                try {
                                    switch (position)
                                    {
                                        case 0:
                                            navi1Layout.setBackgroundResource(R.drawable.background_navi_selected);
                                            navi2Layout.setBackgroundResource(R.drawable.background_navi);
                                            break;
                                        case 1:
                                            navi1Layout.setBackgroundResource(R.drawable.background_navi);
                                            navi2Layout.setBackgroundResource(R.drawable.background_navi_selected);
                                            break;
                                    }
                                }catch (Exception e){}
                            }

                            @Override
                            public void onPageScrolled(int i, float v, int i2) {

                            }

                            @Override
                            public void onPageScrollStateChanged(int i) {

                            }
                        });
                    }
                    // Created inside the delayed task, so HomeController does not exist until one
                    // second after the first resume; onPause's try absorbs the null before then.
                    if (homeController == null) {
                        homeController = new HomeController(MainActivity.this);
                    }
                    homeController.resume();
                    // Each flag is cleared before its refresh, so a refresh runs once for each
                    // time the flag is set, not on every resume.
                    if (DefaultLists.memoryPending) {
                        DefaultLists.memoryPending = false;
                        homeController.refreshMemory();
                    }
                    if (DefaultLists.cpuPending) {
                        DefaultLists.cpuPending = false;
                        homeController.refreshCpu();
                    }
                    if (DefaultLists.sensorPending) {
                        DefaultLists.sensorPending = false;
                        homeController.refreshSensors();
                    }
                }
            }, 1000);
        }catch (Exception e){}
    }

    @Override
    public void onPause()
    {
        // Dropping queued callbacks first means a resume task that has not yet run can't refresh
        // the home view after pause.
        resumeHandler.removeCallbacksAndMessages(null);
        try {
            homeController.pause();
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Start and stop reporting use the same "analytics" preference, so they are either both
        // sent or both skipped.
        if (AppUtils.getBoolPref(this, "analytics", true))
        {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (AppUtils.getBoolPref(this, "analytics", true))
        {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    @Override
    public void onSensorChanged (SensorEvent event)
    {
        try {
            if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                // Only the first value of the event is stored.
                DefaultLists.sensorValue = event.values[0];
                // The post-increment compares the old count, so readings are counted silently
                // until the count passes 20. Nothing here resets it, so after that every reading
                // refreshes the view. A null homeController is absorbed by the catch.
                if (DefaultLists.sensorCounter++ > 20) {
                    homeController.refreshSensors();
                    homeController.refreshSensorView();
                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onAccuracyChanged (Sensor sensor, int accuracy)
    {

    }
}
