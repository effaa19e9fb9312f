/*
 * Keeps a ScreenOnReceiver registered for screen-on and screen-off broadcasts for as long as the
 * service lives: it is registered in onCreate and unregistered in onDestroy. Android delivers
 * these two actions only to receivers registered at runtime.
 */
package com.Meldebex.optimizerphone.boostnotif;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ScreenOnService extends Service {
	private BroadcastReceiver screenReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		try{
			IntentFilter screenOnFilter=new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenOnFilter.addAction(Intent.ACTION_SCREEN_OFF);
			this.screenReceiver = new ScreenOnReceiver();
			registerReceiver(this.screenReceiver, screenOnFilter);
		}
		catch (Exception e) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);		
		// START_STICKY lets the system recreate the service after a kill, and onCreate then
		// registers the receiver again.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {	
		return null;
	}
	
	@Override
	public void onDestroy() {
		
		try{
			unregisterReceiver(this.screenReceiver);
		}
		catch(Exception e){
		}
		super.onDestroy();
	}

}
