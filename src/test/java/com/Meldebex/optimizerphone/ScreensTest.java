/*
 * Drives the app's tool screens under Robolectric, one test per screen. Each test seeds a shadowed
 * system service (running processes, installed packages with cache stats, clipboard, battery
 * broadcast, build and memory figures), builds the activity with setup(), and reads the outcome
 * back. The outcome is read from the textView1 text, the app_check_list rows, the next started
 * activity or the package the activity manager was last asked to kill. DefaultLists flags and
 * ShadowFreeingPackageManager.requested are static fields, so a value can outlive one test; the
 * cpu test clears cpuPending first so its check cannot pass on a value left over from another
 * test.
 */
package com.Meldebex.optimizerphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.RemoteException;
import android.widget.ListView;
import android.widget.TextView;

import com.Meldebex.optimizerphone.adapter.AppRowAdapter;
import com.Meldebex.optimizerphone.boost.OKBoostedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * Robolectric's application for this test; its package manager and system services are the
     * shadowed ones that the helpers seed.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * setProcesses feeds the running-process list the screens read, and getBackgroundPackage holds
     * only the package of the latest background kill, so a later kill would replace an earlier
     * one.
     */
    private final ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

    /** The platform's answer to a request to free the caches, which Robolectric's never gives. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowFreeingPackageManager extends ShadowApplicationPackageManager
    {
        /**
         * Size passed to the latest freeStorageAndNotify call; nothing here resets it between
         * tests.
         */
        static long requested;

        /**
         * Records the size and reports success to the observer at once, on the calling thread,
         * with a null package name; a RemoteException is turned into an AssertionError that fails
         * the test.
         */
        @Implementation
        protected void freeStorageAndNotify(long size, IPackageDataObserver observer)
        {
            requested = size;
            try {
                observer.onRemoveCompleted(null, true);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Three processes in ascending pid order: an ordinary app, the system UI and this app. Because
     * only the latest kill is kept, a kill of either of the last two would hide the expected kill
     * of com.example.victim.
     */
    private void runningApps()
    {
        activityManager.setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.victim", 100, null),
                new ActivityManager.RunningAppProcessInfo("com.android.systemui", 200, null),
                new ActivityManager.RunningAppProcessInfo("com.Meldebex.optimizerphone", 300, null)));
    }

    /**
     * Registers a package whose label, flags and category the list screens filter on; a category
     * of -1 is ApplicationInfo.CATEGORY_UNDEFINED. The info is returned so the junk test can pair
     * it with cache stats through addPackage.
     */
    private PackageInfo install(String packageName, String label, int flags, int category)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.category = category;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Every screen reports its state in the TextView with id textView1.
     */
    private static String text(Activity activity)
    {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    /**
     * Labels of the list rows in adapter order; a screen whose adapter holds anything but
     * AppRowAdapter.Row items fails here with a ClassCastException.
     */
    private static List<String> rows(Activity activity)
    {
        ListView list = (ListView) activity.findViewById(R.id.app_check_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((AppRowAdapter.Row) list.getAdapter().getItem(i)).label);
        return rows;
    }

    @Test
    public void memoryBoostKillsListedAppsAndHomeKnowsItWasBoosted()
    {
        runningApps();
        // setup() runs create, start and resume, so the list is already built from the seeded
        // processes, with the system UI and this app left out.
        AppMemListActivity boost = Robolectric.buildActivity(AppMemListActivity.class).setup().get();
        assertEquals(Arrays.asList("com.example.victim"), rows(boost));
        boost.onClickBtn(null);
        assertEquals("com.example.victim", activityManager.getBackgroundPackage());
        // The flag stays set after the boost and is what the home screen checks further down.
        assertTrue(DefaultLists.memoryPending);
        Intent result = shadowOf(boost).getNextStartedActivity();
        // ops 1 is the extra that makes the result screen show memory_boosted.
        assertEquals(1, result.getIntExtra("ops", 0));
        assertEquals(app.getString(R.string.memory_boosted), text(Robolectric.buildActivity(OKBoostedActivity.class, result).setup().get()));
        // A fresh home screen sees memoryPending still set, so its memory boost goes straight to
        // the result screen, which now shows boosted_moments_ago.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.onClickMemoryBost(null);
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals(OKBoostedActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(app.getString(R.string.boosted_moments_ago), text(Robolectric.buildActivity(OKBoostedActivity.class, again).setup().get()));
    }

    @Test
    public void cpuCoolerKillsAndSetsCpuPending()
    {
        runningApps();
        DefaultLists.cpuPending = false;
        CpuCoolDownActivity cooler = Robolectric.buildActivity(CpuCoolDownActivity.class).setup().get();
        // The expected text is built from the same AppUtils.getCpuTemperature call the screen
        // uses, so no fixed temperature is assumed.
        assertEquals(app.getString(R.string.cpu_temp) + ": " + AppUtils.getCpuTemperature() + " °C", text(cooler));
        // The real button is passed as the clicked view, unlike the memory test's null.
        cooler.onClickBtn(cooler.findViewById(R.id.button1));
        assertEquals("com.example.victim", activityManager.getBackgroundPackage());
        assertTrue(DefaultLists.cpuPending);
        assertEquals(app.getString(R.string.cooled_down), text(cooler));
    }

    @Test
    @Config(shadows = ShadowFreeingPackageManager.class)
    public void junkListsCachedAppsAndCleaningFreesThem()
    {
        // 150 MB of internal plus 50 MB of external cache, in MB of 1024 * 1024 bytes; the
        // expected total of 200 MB shows that both sizes are counted.
        PackageStats stats = new PackageStats("com.example.cached");
        stats.cacheSize = 150L * 1024 * 1024;
        stats.externalCacheSize = 50L * 1024 * 1024;
        shadowOf(app.getPackageManager()).addPackage(install("com.example.cached", "Cached", 0, -1), stats);
        // Zero cache, so this app must not be listed.
        shadowOf(app.getPackageManager()).addPackage(install("com.example.clean", "Clean", 0, -1), new PackageStats("com.example.clean"));
        // this app's own cache is left out, as the junk reminder leaves it out
        PackageStats own = new PackageStats(app.getPackageName());
        own.cacheSize = 40L * 1024 * 1024;
        shadowOf(app.getPackageManager()).addPackage(install(app.getPackageName(), "Phone Optimizer", 0, -1), own);
        AppCacheListActivity junk = Robolectric.buildActivity(AppCacheListActivity.class).setup().get();
        // The cache sizes arrive through the package manager's stats callback, so the list is read
        // only after this idle.
        MainActivityTest.idle(0);
        assertEquals(Arrays.asList("Cached"), rows(junk));
        assertEquals(app.getString(R.string.total) + ": 200 MB", text(junk));
        junk.onClickBtn(junk.findViewById(R.id.button1));
        MainActivityTest.idle(0);
        // The screen asks to free Long.MAX_VALUE bytes rather than the 200 MB total it listed.
        assertEquals(Long.MAX_VALUE, ShadowFreeingPackageManager.requested);
        // Once the observer reports success, the screen shows the listed total as freed and
        // empties its list.
        assertEquals("200 MB " + app.getString(R.string.freed), text(junk));
        assertTrue(rows(junk).isEmpty());
    }

    @Test
    public void appManagerListsUserAppsAndUninstallsTheChosenOne()
    {
        install("com.example.notes", "Notes", 0, -1);
        // FLAG_SYSTEM marks a system app, which the manager leaves out.
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, -1);
        AppManagerListActivity manager = Robolectric.buildActivity(AppManagerListActivity.class).setup().get();
        assertFalse(rows(manager).contains("System"));
        ListView list = (ListView) manager.findViewById(R.id.app_check_list);
        // The row is found by label, so the test does not depend on list order or on other
        // packages the list holds.
        int notes = rows(manager).indexOf("Notes");
        // A click with a null view, using the row index as both position and id.
        list.performItemClick(null, notes, notes);
        Intent uninstall = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall intent names the package through a package: URI.
        assertEquals("package:com.example.notes", uninstall.getDataString());
    }

    @Test
    public void gameBoosterListsGamesKillsOthersAndLaunchesTheGame()
    {
        install("com.example.notes", "Notes", 0, -1);
        // Only CATEGORY_GAME apps are listed, so Notes stays out.
        install("com.example.game", "Game", 0, ApplicationInfo.CATEGORY_GAME);
        // Launcher intent for the game, paired with a ResolveInfo that names the activity the
        // booster must start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game");
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = "com.example.game";
        resolve.activityInfo.name = "com.example.game.Play";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, resolve);
        runningApps();
        AppGameBoostActivity booster = Robolectric.buildActivity(AppGameBoostActivity.class).setup().get();
        assertEquals(Arrays.asList("Game"), rows(booster));
        ((ListView) booster.findViewById(R.id.app_check_list)).performItemClick(null, 0, 0);
        // Before launching, the booster kills the other running apps, except the system UI and
        // itself.
        assertEquals("com.example.victim", activityManager.getBackgroundPackage());
        assertEquals("com.example.game.Play", shadowOf(booster).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyCleanerClearsTheClipboard()
    {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is empty; only its text, secret, is shown by the screen.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "secret"));
        PrivacyCleanerActivity cleaner = Robolectric.buildActivity(PrivacyCleanerActivity.class).setup().get();
        assertEquals(app.getString(R.string.clipboard) + ": secret", text(cleaner));
        cleaner.onClickBtn(null);
        // Clearing leaves no primary clip at all, not just an empty one.
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(app.getString(R.string.clipboard_empty), text(cleaner));
    }

    @Test
    public void batteryTipsShowTheBatteryState()
    {
        // Sent sticky, so the screen still finds it when it is created after the broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        BatteryTipsActivity battery = Robolectric.buildActivity(BatteryTipsActivity.class).setup().get();
        // Level 40 of scale 100 gives 40%; the temperature extra is in tenths of a degree, so 315
        // shows as 31.5 °C.
        assertEquals("Level: 40%\nCharging: Yes\nTemperature: 31.5 °C\nHealth: Overheat", text(battery));
        // One row per entry of the battery_tips array.
        assertEquals(app.getResources().getStringArray(R.array.battery_tips).length,
                ((ListView) battery.findViewById(R.id.app_check_list)).getAdapter().getCount());
    }

    @Test
    public void phoneInfoShowsTheDeviceFigures()
    {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("One");
        ShadowBuild.setVersionRelease("15");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1536 MiB free, which the screen shows as 4 GB and 1.5 GB.
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        memory.availMem = 1536L * 1024 * 1024;
        activityManager.setMemoryInfo(memory);
        // ShadowStatFs uses 4096-byte blocks: 1048576 blocks give 4 GB total and 262144 free
        // blocks give 1 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024 * 1024, 256 * 1024, 256 * 1024);
        String info = text(Robolectric.buildActivity(SysPhoneInfoActivity.class).setup().get());
        // The core count comes from the JVM running the test, so it is read the same way here.
        String cores = "CPU cores: " + Runtime.getRuntime().availableProcessors();
        // Only a prefix is checked because the screen line depends on the display Robolectric
        // provides; the message argument prints the full text if the check fails.
        assertTrue(info, info.startsWith("Manufacturer: Acme\nModel: One\nAndroid: 15\n" + cores
                + "\nRAM: 4 GB total, 1.5 GB free\nStorage: 4 GB total, 1 GB free\nScreen: "));
    }
}
