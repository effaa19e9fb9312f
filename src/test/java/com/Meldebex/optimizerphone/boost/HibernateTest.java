/*
 * Tests the hibernate flow. HibernateListActivity lists running user apps, sorts them, and hands
 * the chosen packages to ForceStopOverlayService through the stored apps_to_fstop list. The
 * overlay steps through the list, showing step/total and opening each app's details screen.
 * CleanService then presses Force stop and broadcasts FSOVERLAY to move the overlay on. The tests
 * advance the clock 500 ms before the first step and 2000 ms per step, share state only through
 * the stored lists apps_to_fstop and current_app and the broadcast actions, and set up every
 * package in installApps.
 */
package com.Meldebex.optimizerphone.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Meldebex.optimizerphone.AppUtils;
import com.Meldebex.optimizerphone.MainActivityTest;
import com.Meldebex.optimizerphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class HibernateTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each package is backed by a real file of apkSize bytes in the cache dir, set as both
     * sourceDir and publicSourceDir, so the apps differ in size: Zeta 100, Mid 200, Alpha 300.
     */
    private void addApp(String packageName, String label, int flags, int apkSize) throws Exception
    {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        new RandomAccessFile(apk, "rw").setLength(apkSize);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Before
    public void installApps() throws Exception
    {
        // AsyncTask work runs at once on the calling thread, so loading finishes within setup and
        // the idle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the overlay's endless ripple runs one frame, or each of its frames would move the clock on
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // Of these six, only Zeta, Alpha and Mid are expected in the list; the system app, the
        // stopped app and the one labelled Skipped stay out.
        addApp("com.example.zeta", "Zeta", 0, 100);
        addApp("com.example.alpha", "Alpha", 0, 300);
        addApp("com.example.mid", "Mid", 0, 200);
        addApp("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, 10);
        addApp("com.example.stopped", "Stopped", ApplicationInfo.FLAG_STOPPED, 10);
        addApp("com.whatsapp", "Skipped", 0, 10);
    }

    /**
     * The two secure settings through which the tests switch the accessibility service on or off;
     * 0 with null means off.
     */
    private void setAccessibility(int enabled, String services)
    {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, enabled);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
    }

    /**
     * Space-joined appName of each row in adapter order with the trailing space trimmed, so "Alpha
     * Mid Zeta" means exactly that order.
     */
    private static String names(Activity activity)
    {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.app_check_list)).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) names.append(((HibernateListActivity.AppInfo) adapter.getItem(i)).appName).append(' ');
        return names.toString().trim();
    }

    // opens the side menu and picks an item of it
    private static void menu(HibernateListActivity activity, int item)
    {
        // The menu item is then looked up in the decor view, so the menu must be showing in the
        // window once this returns.
        activity.OnClickShowPrefs(null);
        activity.getWindow().getDecorView().findViewById(item).performClick();
    }

    /**
     * The sort item opens a dialog, and the order is chosen by clicking its option view.
     */
    private static void sortBy(HibernateListActivity activity, int order)
    {
        menu(activity, R.id.menu_sort);
        ShadowDialog.getLatestDialog().findViewById(order).performClick();
    }

    /**
     * Runs create, start and resume, then idles once so callers read the list only after it has
     * loaded; the controller is returned for tests that drive the lifecycle later.
     */
    private static ActivityController<HibernateListActivity> open()
    {
        ActivityController<HibernateListActivity> controller = Robolectric.buildActivity(HibernateListActivity.class).setup();
        MainActivityTest.idle(0);
        return controller;
    }

    private static String progress(ForceStopOverlayService overlay)
    {
        // progressText is a private field of the overlay, read by reflection; it shows step/total,
        // such as 2/3.
        return ((TextView) ReflectionHelpers.getField(overlay, "progressText")).getText().toString();
    }

    @Test
    public void listsRunningUserAppsOnlyAndSorts()
    {
        setAccessibility(0, null);
        HibernateListActivity activity = open().get();
        // Three rows are counted before any sort is applied.
        assertEquals(3, names(activity).split(" ").length);
        sortBy(activity, R.id.sort_by_name);
        assertEquals("Alpha Mid Zeta", names(activity));
        sortBy(activity, R.id.sort_by_size);
        // By size the order is Zeta 100, Mid 200, Alpha 300, that is ascending by APK size.
        assertEquals("Zeta Mid Alpha", names(activity));
    }

    @Test
    public void withCleanServiceEachChosenAppGoesToItsForceStopScreen()
    {
        // The enabled-services setting names this app's CleanService component.
        setAccessibility(1, "com.Meldebex.optimizerphone/com.Meldebex.optimizerphone.boost.CleanService");
        ActivityController<HibernateListActivity> controller = open();
        HibernateListActivity activity = controller.get();
        menu(activity, R.id.exc_list);
        activity.onClickBtn(null);
        // Compared as sets, so the order in which the packages are saved is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("com.example.zeta", "com.example.alpha", "com.example.mid")),
                new HashSet<String>(AppUtils.loadList(app, "apps_to_fstop")));
        assertEquals(ForceStopOverlayService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Robolectric only records started services, so the test builds the overlay itself.
        ForceStopOverlayService overlay = Robolectric.buildService(ForceStopOverlayService.class).create().get();
        MainActivityTest.idle(500);
        // On each step, 2 s after it is shown, the overlay saves the package in current_app and
        // opens that package's details screen; the broadcast then moves it on.
        for (int step = 1; step <= 3; step++) {
            assertEquals(step + "/3", progress(overlay));
            MainActivityTest.idle(2000);
            String current = AppUtils.loadList(app, "current_app").get(0);
            Intent details = shadowOf(overlay).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            assertEquals("package:" + current, details.getDataString());
            // CleanService's word that the app was stopped
            app.sendBroadcast(new Intent("mdroidapps.FSOVERLAY").setPackage(app.getPackageName()));
            MainActivityTest.idle(0);
        }
        // After the third step the list is removed, so loadList gives null.
        assertNull(AppUtils.loadList(app, "apps_to_fstop"));
        // The result screen, with ops 2, is started only once the list screen comes back to the
        // front.
        controller.pause().stop().restart().start();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(OKBoostedActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(2, result.getIntExtra("ops", 0));
    }

    @Test
    public void refusedAccessibilityStepsThroughTheOverlayAndEnds()
    {
        setAccessibility(0, null);
        HibernateListActivity activity = open().get();
        // With accessibility off, the screen shows a dialog at start, answered here with its
        // button1.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        menu(activity, R.id.exc_list);
        activity.onClickBtn(null);
        // Another dialog follows the boost click; answering it saves the three packages and opens
        // the result screen at once, without waiting for the overlay.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(3, AppUtils.loadList(app, "apps_to_fstop").size());
        assertEquals(OKBoostedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No service sends FSOVERLAY here, yet the overlay still moves one step every 2 s.
        ForceStopOverlayService overlay = Robolectric.buildService(ForceStopOverlayService.class).create().get();
        MainActivityTest.idle(500);
        for (int step = 1; step <= 3; step++) {
            assertEquals(step + "/3", progress(overlay));
            MainActivityTest.idle(2000);
        }
        ArrayList<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) sent.add(intent.getAction());
        // At the end, the overlay broadcasts FORCE_STOP and stops itself.
        assertTrue(sent.contains("mdroidapps.FORCE_STOP"));
        assertTrue(shadowOf(overlay).isStoppedBySelf());
    }

    @Test
    public void dismissalDropsThePendingStepAndDestroyRemovesTheOverlay()
    {
        // Two packages are queued straight in storage, without the list screen.
        AppUtils.saveList(new ArrayList<String>(Arrays.asList("com.example.zeta", "com.example.alpha")), app, "apps_to_fstop");
        ServiceController<ForceStopOverlayService> controller = Robolectric.buildService(ForceStopOverlayService.class).create();
        ForceStopOverlayService overlay = controller.get();
        // One FSOVERLAY before any step has run brings the overlay to step 1 of 2.
        app.sendBroadcast(new Intent("mdroidapps.FSOVERLAY").setPackage(app.getPackageName()));
        MainActivityTest.idle(0);
        assertEquals("1/2", progress(overlay));
        View overlayView = ReflectionHelpers.getField(overlay, "overlayView");
        // button2 of the overlay view dismisses it: 2 s later the list is gone, no details screen
        // has opened and the service has stopped.
        overlayView.findViewById(R.id.button2).performClick();
        MainActivityTest.idle(2000);
        assertNull(AppUtils.loadList(app, "apps_to_fstop"));
        assertNull(shadowOf(overlay).getNextStartedActivity());
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        controller.destroy();
        // Destroying the service takes the overlay view off the window manager.
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE));
        assertFalse(windows.getViews().contains(overlayView));
    }

    @Test
    public void cleanServicePressesForceStopForCurrentAppAndMovesOn()
    {
        // setupService creates the service, so events can be sent to it at once.
        CleanService service = Robolectric.setupService(CleanService.class);
        AppUtils.saveList(new ArrayList<String>(Arrays.asList("com.example.alpha")), app, "current_app");
        // Tree of an app details window: a node whose text is Alpha, the name saved in
        // current_app, and an enabled Force stop node.
        AccessibilityNodeInfo details = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
        label.setText("Alpha");
        AccessibilityNodeInfo forceStop = AccessibilityNodeInfo.obtain();
        forceStop.setText("Force stop");
        forceStop.setEnabled(true);
        shadowOf(details).addChild(label);
        shadowOf(details).addChild(forceStop);
        shadowOf(service).setRootInActiveWindow(details);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        // Exactly one click, on the Force stop node.
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(forceStop).getPerformedActions());
        // Next comes the confirm dialog, whose OK node is found by its view id android:id/button1
        // rather than by its text.
        AccessibilityNodeInfo confirm = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo ok = AccessibilityNodeInfo.obtain();
        ok.setViewIdResourceName("android:id/button1");
        shadowOf(confirm).addChild(ok);
        shadowOf(service).setRootInActiveWindow(confirm);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).getPerformedActions());
        // After confirming, the service broadcasts FSOVERLAY, the first broadcast sent in this
        // test.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("mdroidapps.FSOVERLAY", next.getAction());
    }
}
