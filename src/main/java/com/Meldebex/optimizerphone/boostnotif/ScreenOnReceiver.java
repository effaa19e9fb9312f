/*
 * Starts NotificationBoostService each time it receives the screen-on broadcast and ignores every
 * other action.
 */
package com.Meldebex.optimizerphone.boostnotif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by ScreenOnService: each time the screen comes on, the reminder checks run.
 */
public class ScreenOnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			context.startService(new Intent(context, NotificationBoostService.class));
		}
	}
}
