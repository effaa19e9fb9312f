/*
 * Stores the Context of each broadcast it receives and does nothing else; its other fields keep
 * their initial values, since no shown code assigns them again.
 */
package com.Meldebex.optimizerphone.boostnotif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class PackageChangeReceiver extends BroadcastReceiver {

	private File cacheDir = null;
	private String lastState="-1";
	private String packageName ="";
	private String dataPath = "";
	private String label = "";
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
	}
	
}
