/*
 * Checks three reminders in a fixed order on each start command: RAM usage, then CPU temperature,
 * then junk cache size. Each check is turned on by a boolean preference that defaults to true and
 * is rate-limited by a millisecond timestamp kept as a string preference. The RAM and CPU checks
 * finish in this call, but the junk check is asynchronous. It asks the hidden package-size API for
 * every installed package, lets the binder callbacks add into totalCacheSize and
 * totalExternalCacheSize, and a handler posted 15 seconds later compares the sum against the size
 * threshold. stopSelf is requested in the finally block on every path.
 */
package com.Meldebex.optimizerphone.boostnotif;

import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Meldebex.optimizerphone.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationBoostService extends Service{
	
	/**
	 * Kept only long enough to copy each package's name, version code and label into local maps,
	 * then cleared.
	 */
	private List<PackageInfo> installedPackages;
	/**
	 * Running sum of PackageStats.cacheSize in bytes, added to from binder threads under the lock
	 * on packageData and read by the delayed check.
	 */
	private long totalCacheSize;
	/**
	 * Running sum of externalCacheSize in bytes; on API 10 and below it is set to 0 instead,
	 * because that field is not read there.
	 */
	private long totalExternalCacheSize;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; clients cannot bind to it.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		try{
			if(AppUtils.getBoolPref(this, "high_ram_usage_reminder", true) ){
				int ramUsage = AppUtils.getRamUsagePercent(this);
				long hrTime = AppUtils.parseLong(AppUtils.getStringPref(this, "high_ram_reminder_time", "0"), 0L);
				// 1000*60*60*10 = 36,000,000 ms, which is 10 hours. Returning here ends the whole
				// call, so the CPU and junk checks are skipped too while a RAM reminder is recent.
				if(System.currentTimeMillis() - hrTime < 1000*60*60*10){
					return Service.START_STICKY;
				}
				// This needs at least 70 percent usage and more than 2 days (172,800,000 ms, which
				// still fits in an int) since the last reminder. Between 10 and 48 hours it falls
				// through to the CPU check.
				if(ramUsage > 69){
					if(System.currentTimeMillis() - hrTime > 1000*60*60*24*2){
						AppUtils.showHighRamNotification(this, ramUsage +"%");				
						// Stored as a string and read back with parseLong defaulting to 0, so a
						// missing or unparsable value counts as never reminded.
						AppUtils.putStringPref(this, "high_ram_reminder_time", String.valueOf(System.currentTimeMillis()));
						return Service.START_STICKY;
					}
				}
			}
			
			if(AppUtils.getBoolPref(this, "cpu_temp_reminder", true)){
				final int cpuTemp = AppUtils.getCpuTemperature();
				long cpu_temp_time =  AppUtils.parseLong(AppUtils.getStringPref(this, "cpu_temp_time_reminder", "0"), 0L);
				// 43,200,000 ms is 12 hours; like the RAM gate, this return also skips the junk
				// check.
				if(System.currentTimeMillis() - cpu_temp_time < 1000*60*60*12){
					return Service.START_STICKY;
				}
				// This needs a reading above 48 and more than 2 days since the last CPU reminder.
				if(cpuTemp > 48){
					if(System.currentTimeMillis() - cpu_temp_time > 1000*60*60*24*2){
						AppUtils.showCpuTempNotification(this);
						AppUtils.putStringPref(this, "cpu_temp_time_reminder", String.valueOf(System.currentTimeMillis()));
						return Service.START_STICKY;
					}					
				}
			}
			
			if(AppUtils.getBoolPref(this, "junk_file_reminder", true)){			
			long junk_time =  AppUtils.parseLong(AppUtils.getStringPref(this, "junk_time_reminder", "0"), 0L);
			
			// 14 hours (50,400,000 ms) since the last junk reminder.
			if(System.currentTimeMillis() - junk_time < 1000*60*60*14){
				return Service.START_STICKY;
			}
			
			// 3 days is 259,200,000 ms. Between 14 hours and 3 days the method does nothing more.
			if(System.currentTimeMillis() - junk_time > 1000*60*60*24*3){
				final HashMap<String, Integer>installedPackageNames = new HashMap<String, Integer>();
				final HashMap<String, String>appNames = new HashMap<String, String>();
				final ArrayList<String>packageData = new ArrayList<String>();
				try{
					File externalCache = new File(getExternalCacheDir().getParent());
					String packageId = externalCache.getParent();
				}
				catch (Exception e) {
				}
				PackageManager pm = getPackageManager();
				installedPackages = pm.getInstalledPackages(0);
				
				// Each package has its own try, so one failing label load does not stop the loop.
				// The name is already in installedPackageNames by then, so that package is still
				// sized, and its label comes out as "null" in packageData.
				for(int i=0; i < installedPackages.size(); i++){
					try{
						PackageInfo pck_info = installedPackages.get(i);
						installedPackageNames.put(pck_info.packageName, pck_info.versionCode);
						appNames.put(pck_info.packageName, pck_info.applicationInfo.loadLabel(pm).toString());
					}
					catch (Exception e) {
					}
				}
				
				if(installedPackages != null) installedPackages.clear();
				
				// Removes the app's own package so its cache is never counted or queried.
				installedPackageNames.remove("com.Meldebex.optimizerphone");

				// Give the size callbacks time to arrive before checking the total
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try{
							// With the default 100 the threshold is 100*1024*1024 = 104,857,600
							// bytes. Packages whose callbacks arrive after the 15-second delay are
							// not part of this sum.
							if(totalCacheSize+totalExternalCacheSize > AppUtils.getIntPref(NotificationBoostService.this, "junk_file_reminder_size", 100) * 1024 * 1024){
								String str = AppUtils.formatSize(totalCacheSize+totalExternalCacheSize);
								AppUtils.showJunkNotification(NotificationBoostService.this, str);
								// The timestamp is only written when the notification is shown.
								// Otherwise junk_time_reminder keeps its old value, and the next
								// start command scans again.
								AppUtils.putStringPref(NotificationBoostService.this, "junk_time_reminder", String.valueOf(System.currentTimeMillis()));
							}
						}
						catch (Exception e) {
						}
					}
				}, 15000);
				
				// Sends one asynchronous size request per package; results arrive later through
				// the observer, not as return values.
				for (final String packageName : installedPackageNames.keySet()) {
					try {
					// getPackageSizeInfo is a hidden API, so it is called through reflection
					pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
							.invoke(pm, packageName, new IPackageStatsObserver.Stub() {

		
						@Override
						public void onGetStatsCompleted(PackageStats pStats,
								boolean succeeded) {
							// Callbacks arrive on binder threads, possibly at once, and add one at a
							// time into the fields that the delayed check reads.
							synchronized (packageData) {
							try{
								totalCacheSize = totalCacheSize + pStats.cacheSize;
								// Releases after GINGERBREAD_MR1 (API 10) report
								// externalCacheSize. Each packageData entry joins name, cache
								// size, external cache size and label with "!Q!".
								if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
								totalExternalCacheSize = totalExternalCacheSize + pStats.externalCacheSize;
								packageData.add(packageName + "!Q!"
										+ pStats.cacheSize + "!Q!"
										+ pStats.externalCacheSize + "!Q!"
										+ appNames.get(packageName));
								}
								else{
									totalExternalCacheSize = 0;
									packageData.add(packageName + "!Q!"
											+ pStats.cacheSize + "!Q!"
											+ 0 + "!Q!"
											+ appNames.get(packageName));
								}
							}
							catch (Exception e) {
							}
							}
						}
					});
					}
					catch (Exception e) {
					}
				}
			}

			}
			
			
		}
		catch (Exception e) {
		}
		finally{			
			// Runs after any return or exception in the try, including while size callbacks and
			// the delayed check are still pending.
			stopSelf();
		}
		
	
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {	
		
		super.onDestroy();
	}
	

}
