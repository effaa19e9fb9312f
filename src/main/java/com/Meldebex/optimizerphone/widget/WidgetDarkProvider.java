/*
 * Builds the dark-theme widget view and wires four click targets to broadcasts aimed at
 * WidgetIntentDarkReceiver. Refresh and clear carry their own actions, and the container and
 * launch button share the launch action. After pushing the views, onUpdate also sends a refresh
 * broadcast, so each update starts a data refresh through the receiver.
 */
package com.Meldebex.optimizerphone.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.Meldebex.optimizerphone.R;

public class WidgetDarkProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_2);
		views.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent(context));
		views.setOnClickPendingIntent(R.id.clear_button, clearPendingIntent(context));
		views.setOnClickPendingIntent(R.id.buttonContainer, launchAppPendingIntent(context));
		views.setOnClickPendingIntent(R.id.launch_app_button, launchAppPendingIntent(context));
		// This pushes to every instance of this provider by ComponentName, not only the ids passed
		// in.
		updateWidget(context, views);
		final Intent widgetIntent = new Intent(context, WidgetIntentDarkReceiver.class);
		widgetIntent.setAction("com.Meldebex.optimizerphone.UPDATE_WIDGET_REFRESH");
		widgetIntent.setPackage("com.Meldebex.optimizerphone");
		context.sendBroadcast(widgetIntent);
	}

	public static PendingIntent clearPendingIntent(final Context context) {
		final Intent mIntent = new Intent(context, WidgetIntentDarkReceiver.class);
		mIntent.setPackage("com.Meldebex.optimizerphone");
		mIntent.setAction("com.Meldebex.optimizerphone.UPDATE_WIDGET_CLEAR");
		// All three use request code 0 but different actions, and actions count in Intent
		// matching, so the PendingIntents stay distinct. FLAG_UPDATE_CURRENT refreshes the extras
		// of an existing match.
		return PendingIntent.getBroadcast(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	public static PendingIntent refreshPendingIntent(final Context context) {
		final Intent mIntent = new Intent(context, WidgetIntentDarkReceiver.class);
		mIntent.setPackage("com.Meldebex.optimizerphone");
		mIntent.setAction("com.Meldebex.optimizerphone.UPDATE_WIDGET_REFRESH");
		return PendingIntent.getBroadcast(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	public static PendingIntent launchAppPendingIntent(final Context context) {
		final Intent mIntent = new Intent(context, WidgetIntentDarkReceiver.class);
		mIntent.setPackage("com.Meldebex.optimizerphone");
		mIntent.setAction("com.Meldebex.optimizerphone.UPDATE_WIDGET_LAUNCH_APP");
		return PendingIntent.getBroadcast(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void updateWidget(Context context, RemoteViews views){
		ComponentName wholeWidget = new ComponentName(context.getApplicationContext(), WidgetDarkProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
		manager.updateAppWidget(wholeWidget, views);
	}

}
