/*
 * A widget-launched screen that kills background processes once, then reports how much RAM was
 * freed and finishes. ProcessKillTask builds a pid-to-name map from running services, running app
 * processes and, when few names are visible, from matching ps output against installed packages.
 * It skips excepted, unconfirmed and own-app processes and kills the rest. Afterwards it
 * broadcasts a refresh to both widget receivers, and onPostExecute shows the freed amount as a
 * toast.
 */
package com.Meldebex.optimizerphone.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.Meldebex.optimizerphone.MainActivity;
import com.Meldebex.optimizerphone.R;
import com.Meldebex.optimizerphone.DefaultLists;
import com.Meldebex.optimizerphone.ShellUtils;
import com.Meldebex.optimizerphone.AppUtils;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Widget1TapActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_onetap);
		// The task runs as soon as the layout is set; onPreExecute takes the before-reading of
		// used RAM.
		new ProcessKillTask().execute();
	}

	public void onCLickWidgetBtn(View v){
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its task instead
		// of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
        // Reporting happens only while the analytics preference is on, which is the default.
        if(AppUtils.getBoolPref(this, "analytics", true)){
        GoogleAnalytics.getInstance(this).reportActivityStart(this);}
	}
	
	@Override
	public void onStop(){
		super.onStop();
        if(AppUtils.getBoolPref(this, "analytics", true)){
        GoogleAnalytics.getInstance(this) .reportActivityStop(this);}
	}
	
	class ProcessKillTask extends AsyncTask<Void, Integer, Void>{

		/**
		 * Memory values are in bytes: the MB value is cast to long before multiplying by
		 * 1024*1024, so large values do not overflow int.
		 */
		long memoryBefore;
		long memoryAfter;

		@Override
		protected Void doInBackground(Void... params) {
			// Created outside the try, so the finally block can still kill whatever was collected
			// if the scan throws part-way.
			HashMap<Integer, String> processesToKill = new HashMap<Integer, String>();	
			HashMap<String, Long> processesOnStart = null;

			try {
				HashMap<String, String> exceptionHashMap = AppUtils.loadMap(Widget1TapActivity.this, "exception_list");
				if(exceptionHashMap == null)exceptionHashMap = DefaultLists.defaultExceptions;
				HashMap<String, String> confirmedProcesses = new HashMap<String, String>();
				processesOnStart = new HashMap<String, Long>();
				PackageManager pm = getPackageManager();
				final ArrayList<String> psLines = ShellUtils.runCommand(new String[]{"ps"});
				// Drops the first ps line, which is the column header.
				if (psLines != null) psLines.remove(0);
				
				final Map<Integer, String> processNames = new TreeMap<Integer, String>();
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(200);
				for(int h = 0; h < services.size(); h++){			
					try{
						ActivityManager.RunningServiceInfo service = services.get(h);
						
						if(service.started){
							processesOnStart.put(service.process, SystemClock.elapsedRealtime() - service.activeSince);
						}
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
							// Service pids are added only after M (API 23). Running app processes
							// are put afterwards, so for a shared pid the app process name wins.
							processNames.put(service.pid, service.process);
						}
						
					}
					catch(Exception e){
					}
				}
				
				final List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

				for (ActivityManager.RunningAppProcessInfo process : processes) {
					processNames.put(process.pid, process.processName);
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					try{
						// Few processes are visible: match ps output against installed packages
						if(processNames.size() < 3){
							ShellUtils.runCommand(new String[]{"ps"});
								HashMap<String, Integer> psPids = new HashMap<String, Integer>();
								for (int i = 0; i < psLines.size(); i++) {
									try{
									String line = psLines.get(i);								
									// ps columns split on whitespace: the first is the user, the
									// second the PID and the last the process name. A line "u0_a5
									// 1234 ... com.example" maps "com.example" to 1234.
									if(line.startsWith("root")) continue;
									String info[] = line.split("\\s+");
									psPids.put(info[info.length-1], Integer.valueOf(info[1]));
									}
									catch (Exception e) {
									}

								}

								final List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
								for (int i = 0; i < installedApps.size(); i++) {
									try{
									ApplicationInfo appInfo = installedApps.get(i);
									// A ps name is added only when it equals an installed package
									// name, keyed by its ps pid.
									if(psPids.get(appInfo.packageName) != null){
										processNames.put(psPids.get(appInfo.packageName), appInfo.packageName);	
									}

									}
									catch (Exception e) {
									}

								}
						
						}
					}
					catch (Exception e) {
					}
					
					
				}
				
				try{
				for (int i = 0; i < psLines.size(); i++) {
					String line = psLines.get(i);	
					if(line.startsWith("root")) continue;
					String info[] = line.split("\\s+");

					// A pid is confirmed when ps shows the same name for it; the stored value is
					// the user column.
					if(processNames.get(Integer.valueOf(info[1])) != null && info[info.length-1].contentEquals(processNames.get(Integer.valueOf(info[1])))){
						confirmedProcesses.put(info[info.length-1], info[0]);	
					}
				
				}
				}
				catch (Exception e) {
				}

				
				Iterator<Integer> iterator = processNames.keySet().iterator();
				while (iterator.hasNext()) {
					// Because && binds tighter than ||, a pid is skipped if its name is in the
					// exception list, or if it starts with the app's package, or if, on M and
					// earlier, the confirmed set is non-empty and lacks the name.
					int pid = iterator.next();

					// Skip excepted processes, processes missing from ps output and this app itself
					if(processNames.get(pid) != null
							&& exceptionHashMap != null
							&& exceptionHashMap.get(processNames.get(pid)) != null
							|| processNames.get(pid) != null
							&& (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && confirmedProcesses != null && confirmedProcesses.size() > 0 && confirmedProcesses.get(processNames.get(pid)) == null
							|| processNames.get(pid).startsWith("com.Meldebex.optimizerphone"))){
						continue;
					}					
					
					try{
						// getPackageInfo throws for any name that is not an installed package
						// name, such as a process with a ":" suffix.
						pm.getPackageInfo(processNames.get(pid),  0);
					}
					catch (Exception e) {
						// Not an installed package: only the system process is kept alive
						try{
							// A null name throws here, and the inner catch skips that pid.
							if(processNames.get(pid).contentEquals("system")) continue;
						}
						catch (Exception e1) {
							continue;
						}
					}
					processesToKill.put(pid, processNames.get(pid));
				
					
				}
				
				if(processesOnStart != null) processesOnStart.clear();
				if(confirmedProcesses != null) confirmedProcesses.clear();
				if(psLines != null) psLines.clear();

			} catch (Exception e) {
			}
			finally{
				if(processesToKill != null){
					try{
			            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						Iterator<Integer> iterator = processesToKill.keySet().iterator();
						while (iterator.hasNext()) {
							try{
					            int pid = iterator.next();
								// Each pid gets both a raw kill signal and killBackgroundProcesses
								// by name; a failure for one pid does not stop the others.
								android.os.Process.sendSignal(pid,
										android.os.Process.SIGNAL_KILL);
								
								activityManager.killBackgroundProcesses(processesToKill.get(pid));
							}
							catch (Exception e) {
							}
						}
						DefaultLists.processesKilled = true;
						processesToKill.clear();
						// Waits 3 seconds before the refresh broadcasts and before onPostExecute
						// takes the after-reading.
						Thread.sleep(3000);
					}
					catch (Exception e) {
					}
					// Both the light and dark widget receivers get the refresh broadcast, so
					// widgets of either theme update.
					Intent lightThemeWidgetIntent = new Intent(Widget1TapActivity.this, WidgetIntentWhiteReceiver.class);
					lightThemeWidgetIntent.setAction("com.Meldebex.optimizerphone.UPDATE_WIDGET_REFRESH");
					lightThemeWidgetIntent.setPackage("com.Meldebex.optimizerphone");
					sendBroadcast(lightThemeWidgetIntent);

					Intent darkThemeWidgetIntent = new Intent(Widget1TapActivity.this, WidgetIntentDarkReceiver.class);
					darkThemeWidgetIntent.setAction("com.Meldebex.optimizerphone.UPDATE_WIDGET_REFRESH");
					darkThemeWidgetIntent.setPackage("com.Meldebex.optimizerphone");
					sendBroadcast(darkThemeWidgetIntent);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {

			showResult(result);
		}

		protected void showResult(final Void result) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The freed amount is the before minus the after reading, for example 2000
						// MB minus 1800 MB gives 209,715,200 bytes. It is negative if usage rose,
						// and the activity finishes right after the toast.
						memoryAfter = ((long)AppUtils.getUsedRamMb(Widget1TapActivity.this))*1024*1024;
						final String msg = "<b>" + AppUtils.formatSizePattern((memoryBefore - memoryAfter), "#,##0.##")+ "</b> " + getString(R.string.ram_freed);
						AppUtils.showToast(Widget1TapActivity.this, msg, Gravity.CENTER, Toast.LENGTH_SHORT);
						finish();
						
					} catch (Exception e) {

					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try{
			// If this reading fails, memoryBefore stays 0.
			memoryBefore = ((long)AppUtils.getUsedRamMb(Widget1TapActivity.this))*1024*1024;
			}
			catch (Exception e) {
			}
		}
	}
	

}
