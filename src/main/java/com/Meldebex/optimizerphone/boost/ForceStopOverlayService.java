/*
 * Runs a full-screen overlay that walks a stored queue of package names one at a time, showing
 * each app's name, icon and an n/total count while it asks for that app to be force-stopped. Each
 * step is driven by an "mdroidapps.FSOVERLAY" broadcast: the receiver reads the queue from the
 * private "store" directory, waits 2 seconds, moves the head into "current_app", saves the shorter
 * queue and either opens the force-stop screen or rebroadcasts to itself. An empty queue ends the
 * run through abortForceStop, which announces "mdroidapps.FORCE_STOP" and stops the service, while
 * the overlay's buttons end it through dismissOverlay. When a stored cancel flag is present at
 * start, KillTask also kills running processes outside the exception list.
 */
package com.Meldebex.optimizerphone.boost;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Meldebex.optimizerphone.AppUtils;
import com.Meldebex.optimizerphone.DefaultLists;
import com.Meldebex.optimizerphone.R;
import com.Meldebex.optimizerphone.ShellUtils;
import com.Meldebex.optimizerphone.animations.RippleBackground;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ForceStopOverlayService extends Service {
    /**
     * Full-screen view added to the window manager in onCreate; onDestroy removes it, while the
     * two stop paths only hide it.
     */
    private View overlayView;
    private BroadcastReceiver receiver;
    /**
     * progress counts the steps handled so far; total is fixed from the queue size at the first
     * step and never changes afterwards, so the shown count reads against the original length even
     * as the stored queue shrinks.
     */
    private int progress;
    private int total;
    private TextView progressText, appLabel;
    private ProgressBar progressBar;
    private ImageView appIcon;
    /**
     * Set once the first step starts the ripple, so later steps don't restart the animation.
     */
    private boolean rippleStarted;
    private RippleBackground rippleBackground;
    /**
     * True when the cancel flag was found at start; every step then skips the force-stop screen
     * and advances by rebroadcast, so the queue drains every 2 seconds with only the count moving.
     */
    private boolean accessibilityCanceled;
    /**
     * Holds the pending 2-second step; dismissOverlay and onDestroy clear it so no step runs after
     * the user leaves or the service dies.
     */
    private final Handler stepHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        final ArrayList<String> appsToForceStop = AppUtils.loadList(this, "apps_to_fstop");

        // No stored queue means nothing to do, so the service shuts down before any receiver or
        // view exists.
        if(appsToForceStop==null) {
            abortForceStop();
        } else {
            // The cancel flag is consumed: its file is deleted so a later start isn't treated as
            // canceled too, and the kill pass runs on a background thread while setup continues.
            if(AppUtils.loadList(this, "asked_for_accessibility_canceled")!=null) {
                try {
                    (new File(this.getDir("store", Context.MODE_PRIVATE), "asked_for_accessibility_canceled")).delete();
                } catch (Exception e) {
                }
                accessibilityCanceled = true;
                (new KillTask()).execute();
            }
            // The first step runs only when a broadcast with this action arrives; onCreate itself
            // sends none.
            IntentFilter intentFilter = new IntentFilter(
                    "mdroidapps.FSOVERLAY");
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // The queue is re-read from storage at every step, so its head is always
                        // the next app; the previous step saved the shortened list that this
                        // reads.
                        final ArrayList<String> appsToForceStop = AppUtils.loadList(ForceStopOverlayService.this, "apps_to_fstop");
                        if(appsToForceStop!=null && appsToForceStop.size()>0) {
                            // Example: a queue of 3 sets total to 3; the steps show 1/3, 2/3 and
                            // 3/3, and the fourth broadcast finds no queue file and aborts.
                            if(total == 0) {
                                total = appsToForceStop.size();
                                progressBar.setMax(total);
                            }
                            progress++;
                            progressBar.setProgress(progress);
                            // Failures loading the name or icon, such as for a package no longer
                            // installed, are swallowed so the step still goes on.
                            try {
                                progressText.setText(progress + "/" + total);
                                PackageInfo pinfo
                                        = getPackageManager().getPackageInfo(appsToForceStop.get(0), 0);
                                String appName = pinfo.applicationInfo.loadLabel(getPackageManager())
                                        .toString();
                                appLabel.setText(appName);
                                Drawable icon = pinfo.applicationInfo.loadIcon(getPackageManager());
                                // setBackground exists from API 16; older releases take the
                                // deprecated setter.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                    appIcon.setBackground(icon);
                                else
                                    appIcon.setBackgroundDrawable(icon);
                                if(!rippleStarted){
                                    rippleStarted = true;
                                    rippleBackground.setVisibility(View.VISIBLE);
                                    rippleBackground.startRippleAnimation();
                                }
                            } catch (Exception ignored) {
                            }
                            // The 2-second delay lets the user see the app before its force-stop
                            // screen opens; posting on stepHandler lets the step be canceled.
                            stepHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    ArrayList<String> currentApp = new ArrayList<>();
                                    currentApp.add(appsToForceStop.get(0));
                                    // The head is recorded as current_app before it leaves the
                                    // queue.
                                    AppUtils.saveList(currentApp, ForceStopOverlayService.this, "current_app");
                                    // Taking the last entry deletes the file instead of saving an
                                    // empty list, so the next broadcast loads null and ends the
                                    // run.
                                    if(appsToForceStop.size()==1) {
                                        try {
                                            (new File(ForceStopOverlayService.this.getDir(
                                                    "store", Context.MODE_PRIVATE), "apps_to_fstop"))
                                                    .delete();
                                        } catch (Exception ignored) {
                                        }
                                    } else {
                                        // remove(Object) drops the first equal entry, which is the
                                        // head taken above.
                                        appsToForceStop.remove(currentApp.get(0));
                                        AppUtils.saveList(appsToForceStop, ForceStopOverlayService.this, "apps_to_fstop");
                                    }
                                    // Apps that can't be force-stopped, and every app once
                                    // canceled, are skipped by sending the next-step broadcast at
                                    // once, restricted to this app's package.
                                    if(AppUtils.canForceStop(currentApp.get(0), ForceStopOverlayService.this) && !accessibilityCanceled) {
                                        Intent iforcestop = CleanService.buildForceStopIntent(currentApp.get(0));
                                        iforcestop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(iforcestop);
                                    } else {
                                        Intent inext = new Intent("mdroidapps.FSOVERLAY");
                                        inext.setPackage("com.Meldebex.optimizerphone");
                                        sendBroadcast(inext);
                                    }
                                }
                            }, 2000);

                        } else {
                            // An empty or missing queue means every app has been handled.
                            abortForceStop();
                        }
                    } catch (Exception e) {
                        // Any failure ends the run, including a null view field left by an overlay
                        // setup below that threw.
                        abortForceStop();
                    }
                }
            };
            // Registered before the overlay is built; the broadcast is delivered on the main
            // thread only after onCreate returns, so the view fields are set by then.
            this.registerReceiver(receiver, intentFilter);
            try {
                WindowManager mWindowManager = (WindowManager) this
                        .getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                mWindowManager.getDefaultDisplay().getMetrics(metrics);

                LayoutInflater inflater = (LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                overlayView = inflater.inflate(R.layout.boost_1_fcstop,
                        null);

                ImageView backIcon = (ImageView) overlayView
                        .findViewById(R.id.icon_back);
                // The back icon, the menu bar and the home button all end the run the same way.
                backIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissOverlay();
                    }
                });
                RelativeLayout menuBarImage = (RelativeLayout) overlayView
                        .findViewById(R.id.menubaricon);
                menuBarImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissOverlay();
                    }
                });
                Button go_to_home = (Button) overlayView
                        .findViewById(R.id.button2);
                go_to_home.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissOverlay();
                    }
                });
                // TYPE_SYSTEM_ERROR draws above other apps, FLAG_NOT_FOCUSABLE leaves key input to
                // the windows below, and MATCH_PARENT with FLAG_FULLSCREEN covers the whole
                // screen.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
                mWindowManager.addView(overlayView, params);

                // The views are looked up after addView; if anything above throws they stay null
                // and the first step aborts.
                progressText = (TextView) overlayView.findViewById(R.id.textView1);
                appLabel = (TextView) overlayView.findViewById(R.id.textView2);
                progressBar = (ProgressBar) overlayView.findViewById(R.id.progressBar1);
                appIcon = (ImageView) overlayView.findViewById(R.id.imageView1);
                rippleBackground=(RippleBackground)overlayView.findViewById(R.id.ripple);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows "please wait", drops the pending step and clears the stored queue at once, but hides
     * the overlay and stops the service only after 1 second.
     */
    private void dismissOverlay() {
        // The pending step is canceled first so it can't pop the queue or open another force-stop
        // screen after the queue file is deleted below.
        stepHandler.removeCallbacksAndMessages(null);
        try {
            // If the views were never found, setText throws and the method returns here, so
            // neither the delayed stop nor the deletions below happen.
            appLabel.setText(R.string.please_wait);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if(overlayView!=null)
                        overlayView.setVisibility(View.GONE);
                    // stopSelf leads to onDestroy, which removes the view and the receiver; the
                    // asked_for_accessibility flag is cleared only once the wait is over.
                    ForceStopOverlayService.this.stopSelf();
                    try {
                        (new File(ForceStopOverlayService.this.getDir(
                                "store", Context.MODE_PRIVATE), "asked_for_accessibility"))
                                .delete();
                    } catch (Exception ignored) {
                    }
                }
            }, 1000);
        } catch (Exception ignored) {
            return;
        }
        // Deleting the queue at once means a broadcast arriving during the 1-second wait finds no
        // queue and takes the abort path.
        try {
            (new File(ForceStopOverlayService.this.getDir(
                    "store", Context.MODE_PRIVATE), "current_app")).delete();
        } catch (Exception ignored) {
        }
        try {
            (new File(ForceStopOverlayService.this.getDir(
                    "store", Context.MODE_PRIVATE), "apps_to_fstop"))
                    .delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Ends the run without touching the apps_to_fstop file: it clears current_app and the
     * asked_for_accessibility flag, announces the end with an "mdroidapps.FORCE_STOP" broadcast
     * limited to this app's package, hides the overlay and stops the service. It is reached from
     * onCreate with no queue, from a step with an empty queue, or on any step failure.
     */
    private void abortForceStop() {
        try {
            (new File(ForceStopOverlayService.this.getDir(
                    "store", Context.MODE_PRIVATE), "current_app")).delete();
        } catch (Exception ignored) {
        }
        try {
            (new File(ForceStopOverlayService.this.getDir(
                    "store", Context.MODE_PRIVATE), "asked_for_accessibility"))
                    .delete();
        } catch (Exception ignored) {
        }
        try {
            Intent inextForceStop = new Intent("mdroidapps.FORCE_STOP");
            inextForceStop.setPackage("com.Meldebex.optimizerphone");
            sendBroadcast(inextForceStop);
            // overlayView is still null when this is called from onCreate, before the view is
            // built.
            if(overlayView!=null)
                overlayView.setVisibility(View.GONE);
            this.stopSelf();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            (new File(ForceStopOverlayService.this.getDir(
                    "store", Context.MODE_PRIVATE), "current_app")).delete();
        } catch (Exception ignored) {
        }
        // Cancels a pending step so it can't start an activity or rewrite the queue after the
        // service is gone.
        stepHandler.removeCallbacksAndMessages(null);
        try {
            // Only here is the view removed from the window manager; the other paths only hide it.
            if(overlayView!=null)
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
        } catch (Exception ignored) {
        }
        try {
            if(receiver!=null)
                unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    // Kills running processes that are not on the exception list.
    class KillTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Filled with pid to process name; the finally block kills whatever it holds even when
            // building it failed partway.
            HashMap<Integer, String> processesToKill = new HashMap<>();
            try {
                // The exception list is keyed by process name; without a saved one the default
                // list applies.
                HashMap<String, String> exceptionNames = AppUtils.loadMap(ForceStopOverlayService.this, "exception_list");
                if(exceptionNames == null) {
                    exceptionNames = DefaultLists.defaultExceptions;
                }
                HashMap<String, String> confirmedProcesses = new HashMap<>();
                HashMap<String, Long> servicesProcessAge = new HashMap<>();
                PackageManager manager = ForceStopOverlayService.this.getPackageManager();
                // Each ps row is split on whitespace, with column 0 taken as the user, column 1 as
                // the pid and the last column as the process name; the header row is dropped here.
                ArrayList<String> psLines = ShellUtils.runCommand(new String[]{"ps"});
                if (psLines != null) {
                    psLines.remove(0);
                }
                // Keyed by pid, so a later put for the same pid overwrites the name, and the kill
                // loop visits pids in ascending order.
                final Map<Integer, String> map = new TreeMap<>();
                {
                    ActivityManager mActivityManager = (ActivityManager) ForceStopOverlayService.this.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager.getRunningServices(200);

                    for (int i = 0; i < serviceList.size(); i++) {
                        try {
                            ActivityManager.RunningServiceInfo si = serviceList.get(i);
                            if (si.started) {
                                servicesProcessAge.put(si.process, SystemClock.elapsedRealtime() - si.activeSince);
                            }
                            // Service pids are added only above Android M; on M and below only
                            // running app processes fill the map.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                map.put(si.pid, si.process);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    List<ActivityManager.RunningAppProcessInfo> appList = mActivityManager.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo app : appList) {
                        map.put(app.pid, app.processName);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        // Few processes visible: match installed packages against the ps output
                        if (map.size() < 3) {
                            ShellUtils.runCommand(new String[]{"ps"});
                            // Rows run by root are ignored; each other row maps its name to its
                            // pid, and only names matching an installed package are then added to
                            // the map.
                            HashMap<String, Integer> packageNames = new HashMap<>();
                            for (String line : psLines) {
                                try {
                                    if (!line.startsWith("root")) {
                                        String[] words = line.split("\\s+");
                                        packageNames.put(words[words.length - 1], Integer.valueOf(words[1]));
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            List<ApplicationInfo> appList = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                            for (ApplicationInfo app1 : appList) {
                                try {
                                    if (packageNames.get(app1.packageName) != null) {
                                        map.put(packageNames.get(app1.packageName), app1.packageName);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Keeps names whose ps pid and name both agree with the map, mapping name to the
                // user column; if psLines is null the loop throws and the set stays empty.
                try {
                    for (String line : psLines) {
                        if (!line.startsWith("root")) {
                            String[] words = line.split("\\s+");
                            if (map.get(Integer.valueOf(words[1])) != null && words[words.length - 1].contentEquals(map.get(Integer.valueOf(words[1])))) {
                                confirmedProcesses.put(words[words.length - 1], words[0]);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // A process is skipped when its name is on the exception list, when it belongs to
                // this app, or, on M and below, when some processes were confirmed but this one
                // was not; an empty confirmed set turns that last filter off.
                for (final Integer k : map.keySet()) {
                    if ((map.get(k) != null && exceptionNames!=null && exceptionNames.get(map.get(k))!= null)
                            || (map.get(k) != null && ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && confirmedProcesses!=null && confirmedProcesses.size()>0 && confirmedProcesses.get(map.get(k))==null)
                            || map.get(k).startsWith("com.Meldebex.optimizerphone")))) {
                        continue;
                    }
                    // Names that aren't installed package names, such as extra process names, are
                    // still killed, except one named exactly system.
                    try {
                        manager.getPackageInfo(map.get(k), 0);
                    } catch (Exception e) {
                        try {
                            if (map.get(k).contentEquals("system"))
                                continue;
                        } catch (Exception ignored) {
                            continue;
                        }
                    }
                    try {
                        processesToKill.put(k, map.get(k));
                    } catch (Exception ignored) {
                    }
                }

                if (servicesProcessAge != null) {
                    servicesProcessAge.clear();
                }

                if (confirmedProcesses != null) {
                    confirmedProcesses.clear();
                }

                if (psLines != null) {
                    psLines.clear();
                }
            } catch (Exception ignored) {
            } finally {
                // Each pid gets SIGNAL_KILL and its name is passed to killBackgroundProcesses; a
                // failure on one process doesn't stop the rest.
                if (processesToKill != null) {
                    try {
                        ActivityManager mActivityManager = (ActivityManager) ForceStopOverlayService.this.getSystemService(Context.ACTIVITY_SERVICE);
                        for (final Integer k : processesToKill.keySet()) {
                            try {
                                Process.sendSignal(k, Process.SIGNAL_KILL);
                                mActivityManager.killBackgroundProcesses(processesToKill.get(k));
                            } catch (Exception ignored1) {
                            }
                        }
                        // Set whenever the loop completes, even when the list was empty.
                        DefaultLists.processesKilled = true;
                        processesToKill.clear();
                    } catch (Exception ignored1) {
                    }
                }
            }

            return null;
        }
    }
}
