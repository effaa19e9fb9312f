/*
 * Robolectric tests of the reminder chain. ScreenOnService's receiver starts
 * NotificationBoostService on screen-on, the checks post notifications by id, and
 * NotificationPrefsActivity's toggle and size dialog change what gets posted. Every test starts at
 * 80% RAM in use. runChecks builds a fresh service and gives it one start, after which the
 * notification manager's shadow is read by id.
 */
package com.Meldebex.optimizerphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;

import com.Meldebex.optimizerphone.boostnotif.NotificationBoostService;
import com.Meldebex.optimizerphone.boostnotif.ScreenOnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void ramInUse()
    {
        // At 80% the RAM reminder posts, as the first test shows, unless a test lowers the figure.
        setRamUsage(80);
    }

    private void setRamUsage(int percent)
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // A 100 MB total makes free memory follow the percent directly: 80% in use leaves 20 MB
        // free.
        memory.totalMem = 100L * 1024 * 1024;
        memory.availMem = (100L - percent) * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    private void runChecks()
    {
        // A new instance per call, started with flags 0 and start id 1, so each check reads the
        // current prefs from scratch.
        Robolectric.buildService(NotificationBoostService.class).create().startCommand(0, 1);
    }

    @Test
    public void screenOnPostsRamReminderThatOpensMemoryBoost()
    {
        // Creating the service is what registers its screen-on receiver with the application.
        Robolectric.buildService(ScreenOnService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // idle(0) runs the work the broadcast queued on the main looper without moving the clock.
        MainActivityTest.idle(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationBoostService.class.getName(), started.getComponent().getClassName());
        runChecks();
        // Id 1 is the RAM reminder; its text carries the 80% set in the @Before method.
        Notification ram = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.high_ram_usage), shadowOf(ram).getContentTitle().toString());
        assertEquals("80%", shadowOf(ram).getContentText().toString());
        // its tap opens MainActivity, which opens the memory boost
        Intent tap = shadowOf(ram.contentIntent).getSavedIntent();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(AppMemListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toggleTurnedOffSilencesItsReminder()
    {
        // the system's notification settings open the app's own
        Intent settings = new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES).setPackage(app.getPackageName());
        // The manifest must route this package's notification-preferences category to
        // NotificationPrefsActivity.
        assertEquals(NotificationPrefsActivity.class.getName(), app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        NotificationPrefsActivity prefs = Robolectric.buildActivity(NotificationPrefsActivity.class, settings).setup().get();
        // textView_111 toggles the RAM reminder. Off, a check posts nothing under id 1; on again,
        // the post returns.
        prefs.findViewById(R.id.textView_111).performClick();
        runChecks();
        assertNull(shadowOf(notifications).getNotification(1));
        prefs.findViewById(R.id.textView_111).performClick();
        runChecks();
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void junkThresholdDecides()
    {
        setRamUsage(50);
        // Lower RAM use and the CPU temperature reminder turned off leave the junk reminder as the
        // only one under test.
        AppUtils.setBoolPref(app, "cpu_temp_reminder", false);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        PackageStats stats = new PackageStats("com.example.game");
        // 150 MB of internal cache plus 50 MB of external cache make the 200 MB expected in
        // notification 3.
        stats.cacheSize = 150L * 1024 * 1024;
        stats.externalCacheSize = 50L * 1024 * 1024;
        shadowOf(app.getPackageManager()).addPackage(game, stats);
        // 200 MB of cache is over the 100 MB default
        runChecks();
        // Running the clock 15 s ahead lets the delayed junk check finish and post.
        MainActivityTest.idle(15000);
        assertEquals("200 MB", shadowOf(shadowOf(notifications).getNotification(3)).getContentText().toString());
        // but not over 300 MB, chosen in the settings' dialog
        notifications.cancelAll();
        AppUtils.putStringPref(app, "junk_time_reminder", "0");
        NotificationPrefsActivity prefs = Robolectric.buildActivity(NotificationPrefsActivity.class).setup().get();
        // textView_11 opens the junk size dialog.
        prefs.findViewById(R.id.textView_11).performClick();
        Dialog sizes = ShadowDialog.getLatestDialog();
        // textView2 in that dialog picks 300 MB, stored as junk_file_reminder_size.
        sizes.findViewById(R.id.textView2).performClick();
        assertEquals(300, AppUtils.getIntPref(app, "junk_file_reminder_size", 100));
        runChecks();
        MainActivityTest.idle(15000);
        // 200 MB is under the new 300 MB limit, so notification 3 stays absent.
        assertNull(shadowOf(notifications).getNotification(3));
    }
}
