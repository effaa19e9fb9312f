/*
 * Static helpers used across the screens. They cover typed access to the default shared
 * preferences and Java-serialized lists and maps, each in its own file in the private "store"
 * directory. They also read memory figures from the activity service and the CPU temperature from
 * a kernel thermal file, format sizes and HTML text, build dialogs and share intents, send screen
 * views and post three reminder notifications. The only state held here is confirmDialog, which
 * handleMessage replaces and dismissConfirm closes. getBackgroundApps and killApps work as a pair:
 * the first filters the running processes, and the second asks the platform to kill each one.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.NativeExpressAdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared helpers: prefs, stored lists, system figures, text, dialogs and the reminders.
 */
public class AppUtils
{
    /**
     * Holds the latest dialog from handleMessage; each call replaces it, and dismissConfirm acts
     * only on the one held here.
     */
    public static ConfirmDialog confirmDialog;

    /** The message dialog of the home screen; showing is true while it shows. */
    public static class ConfirmDialog extends AlertDialog
    {
        /**
         * Set and cleared only by the show and dismiss overrides below. The OK button closes the
         * dialog through dismiss, so it clears the flag too.
         */
        public boolean showing;

        ConfirmDialog(Context context, String message)
        {
            super(context);
            // The message is parsed as HTML, so tags such as <b> render and a literal '<' has to
            // be escaped in the text.
            setMessage(Html.fromHtml(message));
            // A null listener means OK only closes the dialog.
            setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
        }

        @Override
        public void show()
        {
            super.show();
            showing = true;
        }

        @Override
        public void dismiss()
        {
            super.dismiss();
            showing = false;
        }
    }

    // Prefs //////////////////////////////////////////////////////////////////////////////////
    public static boolean getBoolPref(Context context, String key, boolean defValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void setBoolPref(Context context, String key, boolean value)
    {
        // apply writes to disk in the background, but the new value is visible to the next get at
        // once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntPref(Context context, String key, int defValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void setIntPref(Context context, String key, int value)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getStringPref(Context context, String key, String defValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putStringPref(Context context, String key, String value)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Any parse failure, including a null value, returns defValue; for example, "abc" gives
     * defValue and "1500" gives 1500.
     */
    public static long parseLong(String value, long defValue)
    {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    // Stored lists, one file each under getDir("store") ////////////////////////////////////
    private static Object loadObject(Context context, String name)
    {
        // Any failure, such as a missing file, an unknown class or corrupt data, yields null. The
        // load methods pass that null on as "nothing stored".
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getDir("store", Context.MODE_PRIVATE), name)));
            try {
                // The finally block closes the stream even when readObject throws.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The stored list, or null when none is stored. */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> loadList(Context context, String name)
    {
        // The cast is unchecked, so the element type of the stored list is not verified here.
        return (ArrayList<String>) loadObject(context, name);
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, String> loadMap(Context context, String name)
    {
        // getBackgroundApps reads its "exception_list" through this method, and a null result
        // sends it to the defaults.
        return (HashMap<String, String>) loadObject(context, name);
    }

    public static void saveList(ArrayList<String> list, Context context, String name)
    {
        try {
            // The named file is opened for overwrite, so the stored content becomes exactly the
            // list passed in.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getDir("store", Context.MODE_PRIVATE), name)));
            try {
                out.writeObject(list);
            } finally {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    // System ////////////////////////////////////////////////////////////////////////////////
    public static boolean isOnline(Context context)
    {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return info != null && info.isConnected();
    }

    public static ActivityManager.MemoryInfo memoryInfo(Context context)
    {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** Percent of the total RAM in use. */
    public static int getRamUsagePercent(Context context)
    {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        // Used memory is total minus available. For example, total 4096 MB and available 1024 MB
        // give 3072 * 100 / 4096 = 75. Multiplying before dividing keeps the percent exact in long
        // arithmetic, and a zero total returns 0 instead of dividing by zero.
        return info.totalMem > 0 ? (int) ((info.totalMem - info.availMem) * 100 / info.totalMem) : 0;
    }

    public static int getUsedRamMb(Context context)
    {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        // Bytes become whole MB by two integer divisions, so 3221225472 bytes gives 3072.
        return (int) ((info.totalMem - info.availMem) / 1024 / 1024);
    }

    /** CPU temperature in degrees C from the kernel's thermal zone, 0 where none can be read. */
    public static int getCpuTemperature()
    {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone0/temp"));
            try {
                // An empty file makes readLine return null, and the resulting exception is caught
                // below, which gives 0.
                int temp = Integer.parseInt(reader.readLine().trim());
                // most kernels give millidegrees
                return temp > 1000 ? temp / 1000 : temp;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** An installed package that is not already stopped. */
    public static boolean canForceStop(String packageName, Context context)
    {
        try {
            // FLAG_STOPPED marks an app in the stopped state, so this is true only for an
            // installed app not yet stopped. An unknown package throws and gives false.
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Running app processes that a boost may kill: neither this app nor an excepted package. */
    public static ArrayList<ActivityManager.RunningAppProcessInfo> getBackgroundApps(Context context)
    {
        HashMap<String, String> exceptions = loadMap(context, "exception_list");
        // Only a missing or unreadable file falls back to the defaults. A stored empty map
        // replaces them, and then nothing is excepted.
        if (exceptions == null) exceptions = DefaultLists.defaultExceptions;
        ArrayList<ActivityManager.RunningAppProcessInfo> apps = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        // getRunningAppProcesses can return null, hence the check before the loop.
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The prefix test also drops this app's named sub-processes. Exceptions match the
                // exact process name, so a sub-process of an excepted package is still included.
                if (!process.processName.startsWith(context.getPackageName()) && exceptions.get(process.processName) == null) {
                    apps.add(process);
                }
            }
        }
        return apps;
    }

    public static void killApps(Context context, List<ActivityManager.RunningAppProcessInfo> apps)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo app : apps) {
            // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission. The platform
            // kills only processes it treats as background, so foreground ones keep running.
            manager.killBackgroundProcesses(app.processName);
        }
    }

    // Text //////////////////////////////////////////////////////////////////////////////////
    public static String formatSize(long size)
    {
        return formatSizePattern(size, "#,##0.#");
    }

    /** A byte count in the largest unit under 1024 of it, e.g. 1536 gives "1.5 KB". */
    public static String formatSizePattern(long size, String pattern)
    {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // The value is divided by 1024 until it is under 1024 or reaches TB. For example, 1572864
        // becomes 1536 and then 1.5, giving "1.5 MB". Math.abs lets negative values scale the same
        // way. With "#,##0.#", values past TB keep grouping, e.g. "1,500 TB".
        while (Math.abs(value) >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat(pattern).format(value) + " " + units[unit];
    }

    public static void setLabel(TextView view, String label)
    {
        view.setText(label);
    }

    public static void setLabelAndSubtitle(TextView view, String label, String subtitle)
    {
        // Both parts are HTML; the subtitle is set on a second line in smaller text.
        view.setText(Html.fromHtml(label + "<br><small>" + subtitle + "</small>"));
    }

    public static void applyFont(TextView view, Context context)
    {
        view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    public static void applyTitleFont(TextView view, Context context)
    {
        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    }

    // UI ////////////////////////////////////////////////////////////////////////////////////
    public static Dialog createDialog(Context context, int layout, boolean cancelable)
    {
        Dialog dialog = new Dialog(context);
        // requestWindowFeature has to run before setContentView, or the platform throws once
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static void showToast(Context context, String html, int gravity, int duration)
    {
        // The text is parsed as HTML, so the toast can carry simple markup.
        Toast toast = Toast.makeText(context, Html.fromHtml(html), duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    private static String versionName(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void showAbout(Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.version) + " " + versionName(context))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void sendFeedback(Context context)
    {
        // A "mailto:" URI with no address limits the chooser to email apps and leaves the
        // recipient for the user to fill in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + versionName(context));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback)));
    }

    public static void shareApp(Context context, String text)
    {
        // The app name is used both as the subject and as the chooser title.
        shareApp(context, text, context.getString(R.string.app_name));
    }

    public static void shareApp(Context context, String text, String title)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /** Shows the launch intent's "show_message" text in confirmDialog. */
    public static void handleMessage(Activity activity, Bundle extras)
    {
        // Any earlier dialog in confirmDialog is replaced before the new one is shown.
        confirmDialog = new ConfirmDialog(activity, extras.getString("show_message"));
        confirmDialog.show();
    }

    public static void dismissConfirm()
    {
        // The null check covers the case where no message has been shown since the process
        // started.
        if (confirmDialog != null) confirmDialog.dismiss();
    }

    /** Starts the home pager on its first page, which the page listener does not report. */
    public static void initPager(Activity activity, ViewPager pager)
    {
        pager.setCurrentItem(0);
        // Page 0 is reported as "Boost" by passing boost = true.
        trackScreen(true, false, false);
    }

    /** Places the ad view on the home pager's page 1. */
    public static NativeExpressAdView createAdView(Activity activity)
    {
        NativeExpressAdView adView = new NativeExpressAdView(activity);
        ((ViewGroup) activity.findViewById(R.id.ad_container)).addView(adView);
        return adView;
    }

    /** Sends a screen view of the home pager's page (Boost, Secure or Tools) to the app tracker. */
    public static void trackScreen(boolean boost, boolean secure, boolean tools)
    {
        // The flags are checked in order: boost, then secure, and otherwise "Tools". For example,
        // (false, false, false) reports "Tools", and (true, true, false) reports "Boost".
        String screen = boost ? "Boost" : secure ? "Secure" : "Tools";
        // AppAndroidOptimizer.instance must already be set by the application's onCreate. The
        // first call here creates the tracker.
        AppAndroidOptimizer.instance.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER).sendScreenView(screen);
    }

    // Reminders: each opens MainActivity with the extra that it reads //////////////////////
    public static void showHighRamNotification(Context context, String percent)
    {
        // Each reminder uses its own id, so posting it again replaces its earlier notification
        // instead of stacking a second one.
        notify(context, 1, "totalRamSize", percent, context.getString(R.string.high_ram_usage));
    }

    public static void showCpuTempNotification(Context context)
    {
        notify(context, 2, "cpuTemp", getCpuTemperature() + " °C", context.getString(R.string.cpu_temp));
    }

    public static void showJunkNotification(Context context, String size)
    {
        notify(context, 3, "totalJunkSize", size, context.getString(R.string.junk_files));
    }

    private static void notify(Context context, int id, String extra, String value, String title)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(extra, value);
        // NEW_TASK lets this start from a non-activity context such as a receiver or service.
        // CLEAR_TOP brings an existing MainActivity forward and removes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT puts the latest extra into an existing PendingIntent with the same
        // request code. Using the notification id as that code keeps the three reminders from
        // sharing one PendingIntent, since intents that differ only in extras would otherwise
        // match.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.default_app_icon)
                .setContentTitle(title)
                .setContentText(value)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
