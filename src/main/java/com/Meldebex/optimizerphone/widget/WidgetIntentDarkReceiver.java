package com.Meldebex.optimizerphone.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Meldebex.optimizerphone.MainActivity;

/**
 * Routes widget broadcasts: clear and refresh start WidgetIntentService with the same action plus
 * this receiver's theme extra, and launch-app opens MainActivity. Subclasses change only theme.
 */
public class WidgetIntentDarkReceiver extends BroadcastReceiver{
	// the theme that the service actions carry: 1 dark, 2 light (WidgetIntentWhiteReceiver)
	protected int theme = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
	    // Clear and refresh are dropped while WidgetIntentService.isUpdating is true, so taps
	    // during an update are ignored; launch-app is not gated.
	    if (intent.getAction().equals("com.Meldebex.optimizerphone.UPDATE_WIDGET_CLEAR") && !WidgetIntentService.isUpdating) {
	        startClearService(context);
	    }
	    if (intent.getAction().equals("com.Meldebex.optimizerphone.UPDATE_WIDGET_REFRESH") && !WidgetIntentService.isUpdating) {
	        startRefreshService(context);
	    }
	    if (intent.getAction().equals("com.Meldebex.optimizerphone.UPDATE_WIDGET_LAUNCH_APP")) {
	        Intent i = new Intent(context, MainActivity.class);
	        // NEW_TASK is needed because a receiver's Context is not an Activity.
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(i);
	    }
	}
	
	private void startClearService(Context context){
		Intent i = new Intent(context.getApplicationContext(), WidgetIntentService.class);
		i.setPackage("com.Meldebex.optimizerphone");
		i.setAction("com.Meldebex.optimizerphone.UPDATE_WIDGET_CLEAR");
		// the receiver's theme: 1 here, 2 from WidgetIntentWhiteReceiver
		i.putExtra("theme", theme);
		context.startService(i);
	}
	
	private void startRefreshService(Context context){
		Intent i = new Intent(context.getApplicationContext(), WidgetIntentService.class);
		i.setPackage("com.Meldebex.optimizerphone");
		i.setAction("com.Meldebex.optimizerphone.UPDATE_WIDGET_REFRESH");
		i.putExtra("theme", theme);
		context.startService(i);
	}

}
