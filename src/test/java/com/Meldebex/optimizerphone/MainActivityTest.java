/*
 * Robolectric tests that drive MainActivity through launch, the page buttons, analytics and the
 * ad, the second pager's figures and sensor listener, reminder extras, the back-press flow and the
 * recent-boost check. AppUtils and DefaultLists hold static state that outlives each activity, so
 * it is reset before every test. The public helpers idle, click and nextScreen are shared with
 * ReminderTest. Results are read from Robolectric's queues of started activities and services.
 */
package com.Meldebex.optimizerphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Meldebex.optimizerphone.boost.HibernateListActivity;
import com.Meldebex.optimizerphone.boost.OKBoostedActivity;
import com.Meldebex.optimizerphone.boostnotif.ScreenOnService;
import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The application under test; its shadow records the services started through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetShared()
    {
        // Statics survive between tests in one JVM. Clearing the dialog, sensor count and pending
        // flag keeps each test independent of the ones before it.
        AppUtils.confirmDialog = null;
        DefaultLists.sensorCounter = 0;
        DefaultLists.memoryPending = false;
    }

    public static void idle(long millis)
    {
        // Moves the main looper's clock forward by millis and runs the tasks that fall due. This
        // is how delayed posts, such as the second pager's setup, are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void click(Activity activity, int label)
    {
        ArrayList<View> views = new ArrayList<View>();
        // Collects views whose text contains the label, ignoring case. The label must pick out the
        // intended button first; if nothing matches, get(0) throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    public static String nextScreen(Activity activity)
    {
        // Each call removes the intent it returns, so repeated calls walk through the starts. Null
        // means none are left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private MainActivity start(Intent intent)
    {
        // setup runs create, start, postCreate, resume and visible, so the activity is fully shown
        // before the test touches it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launcherStartsHomeScreen()
    {
        // Resolving the launcher intent checks that the manifest's launch entry is MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.Meldebex.optimizerphone");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = start(launch);
        assertTrue(activity.getApplication() instanceof AppAndroidOptimizer);
        // The first pager is ready straight after setup, with the home screen's three pages.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        // the delayed setup gives the second pager its two pages
        idle(1000);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager2)).getAdapter().getCount());
        // the start-up flow starts the reminders' screen-on service
        assertEquals(ScreenOnService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pageButtonsOpenTheirScreens()
    {
        // With a null intent, Robolectric starts the activity with a default intent that has no
        // extras.
        MainActivity activity = start(null);
        int[] labels = {R.string.memory_boost, R.string.junk_files, R.string.cpu_cooler, R.string.app_manager,
                R.string.game_booster, R.string.privacy_cleaner, R.string.battery_tips, R.string.phone_info, R.string.hibernate_apps};
        Class<?>[] screens = {AppMemListActivity.class, AppCacheListActivity.class, CpuCoolDownActivity.class, AppManagerListActivity.class,
                AppGameBoostActivity.class, PrivacyCleanerActivity.class, BatteryTipsActivity.class, SysPhoneInfoActivity.class, HibernateListActivity.class};
        // labels and screens are parallel arrays. Each click must start exactly its paired screen,
        // and nextScreen consumes that start so the next check sees only the next click's.
        for (int i = 0; i < labels.length; i++) {
            click(activity, labels[i]);
            assertEquals(screens[i].getName(), nextScreen(activity));
        }
        click(activity, R.string.share_app);
        // Sharing goes through a chooser; the real share intent sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.delete_junk_free_space), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pagesAreTrackedAndPageOneGetsTheAd()
    {
        MainActivity activity = start(null);
        Tracker tracker = ((AppAndroidOptimizer) activity.getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Paging to 1 and then 2 records the other two pages after the screen view for page 0.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        // The screen views are page names in visit order. After all three pages, the ad container
        // holds exactly one child.
        assertEquals("[Boost, Secure, Tools]", tracker.screenViews.toString());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void secondPagerShowsFiguresAndMarksItsPage()
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 MB total with 1024 MB free leaves 3072 MB in use, and 3072 / 4096 is 75%, the
        // figure asserted below.
        memory.totalMem = 4096L * 1024 * 1024;
        memory.availMem = 1024L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The ambient temperature sensor is added before the activity starts so the activity can
        // subscribe to it.
        Sensor ambient = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(sensors).addSensor(ambient);
        // The flag is set before launch; the delayed setup is expected to clear it.
        DefaultLists.memoryPending = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle(1000);
        assertEquals("75% (3072 MB)", ((TextView) activity.findViewById(R.id.ram_usage)).getText().toString());
        assertEquals(AppUtils.getCpuTemperature() + " °C", ((TextView) activity.findViewById(R.id.cpu_temp)).getText().toString());
        assertFalse(DefaultLists.memoryPending);
        // readings refresh the ambient figure once more than 20 have come in
        assertTrue(shadowOf(sensors).hasListener(activity, ambient));
        // 22 identical readings of 23.5 pass the more-than-20 count the ambient figure needs.
        for (int i = 0; i < 22; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ambient).setValues(new float[]{23.5f}).build());
        }
        TextView ambientView = (TextView) activity.findViewById(R.id.sensor_temp);
        assertEquals(View.VISIBLE, ambientView.getVisibility());
        assertTrue(ambientView.getText().toString().endsWith(": 23.5 °C"));
        ((ViewPager) activity.findViewById(R.id.pager2)).setCurrentItem(1);
        // Selecting page 1 gives navi2 the selected background and puts navi1 back on the plain
        // one.
        assertEquals(R.drawable.background_navi_selected, shadowOf(activity.findViewById(R.id.navi2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.background_navi, shadowOf(activity.findViewById(R.id.navi1).getBackground()).getCreatedFromResId());
        // Pausing must unregister the sensor listener.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
        // a pause within the second after a resume cancels that resume's setup
        controller.resume().pause();
        // Running the clock past the second confirms that the cancelled setup never registers the
        // listener again.
        idle(1000);
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void launchExtrasOpenTheReminderScreens()
    {
        Intent intent = new Intent(app, MainActivity.class);
        // All three reminder extras go into one launch, so one start must open all three screens.
        intent.putExtra("totalJunkSize", "300 MB");
        intent.putExtra("totalRamSize", "80%");
        intent.putExtra("cpuTemp", "50 °C");
        MainActivity activity = start(intent);
        // the last started comes first
        assertEquals(CpuCoolDownActivity.class.getName(), nextScreen(activity));
        assertEquals(AppMemListActivity.class.getName(), nextScreen(activity));
        assertEquals(AppCacheListActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void messageShowsAndBackClosesItThenExitsOnSecondBack()
    {
        Intent intent = new Intent(app, MainActivity.class);
        // The show_message extra makes the launch show the confirm dialog.
        intent.putExtra("show_message", "Hello");
        MainActivity activity = start(intent);
        assertTrue(AppUtils.confirmDialog.showing);
        // a message skips the start-up flow
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // The first back only closes the dialog.
        activity.onBackPressed();
        assertFalse(AppUtils.confirmDialog.showing);
        assertFalse(activity.isFinishing());
        // The second back shows the exit toast but doesn't finish.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tap_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Waiting 2.1 s lets the exit window lapse. The next back then only shows the toast again,
        // and a quick back after it finishes.
        idle(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void memoryBoostOpensResultWithin90Seconds()
    {
        MainActivity activity = start(null);
        // A stamp 60 s old is inside the 90 s window, so the click opens the result screen with
        // ops 1 and boosted true.
        AppUtils.putStringPref(activity, "boosted_memory", String.valueOf(System.currentTimeMillis() - 60000));
        activity.onClickMemoryBost(null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(OKBoostedActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(1, result.getIntExtra("ops", 0));
        assertTrue(result.getBooleanExtra("boosted", false));
        // At 91 s old the stamp is outside the window, and the click opens the memory list
        // instead.
        AppUtils.putStringPref(activity, "boosted_memory", String.valueOf(System.currentTimeMillis() - 91000));
        activity.onClickMemoryBost(null);
        assertEquals(AppMemListActivity.class.getName(), nextScreen(activity));
    }
}
