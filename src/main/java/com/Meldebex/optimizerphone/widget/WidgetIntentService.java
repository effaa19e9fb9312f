/*
 * Handles each start request synchronously inside onStartCommand, raising isUpdating for the
 * duration. Afterwards it stops itself by start id.
 */
package com.Meldebex.optimizerphone.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.Meldebex.optimizerphone.AppUtils;
import com.Meldebex.optimizerphone.R;

/**
 * Does the widgets' actions: UPDATE_WIDGET_CLEAR starts the one-tap boost, UPDATE_WIDGET_REFRESH
 * shows the current RAM use on the dark widget (theme 1). isUpdating is set while it works.
 */
public class WidgetIntentService extends Service{

	/**
	 * volatile so readers on other threads see the change at once. It is set and cleared around
	 * each onStartCommand call.
	 */
	public static volatile boolean isUpdating;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isUpdating = true;
		try {
			// A null intent gives a null action, which matches neither branch.
			String action = intent != null ? intent.getAction() : null;
			if ("com.Meldebex.optimizerphone.UPDATE_WIDGET_CLEAR".equals(action)) {
				Intent boost = new Intent(this, Widget1TapActivity.class);
				// A service has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK
				// to start.
				boost.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(boost);
			}
			// The action test runs first, so intent is non-null by the time getIntExtra is called.
			// A missing theme extra counts as 1, and other themes are skipped here.
			if ("com.Meldebex.optimizerphone.UPDATE_WIDGET_REFRESH".equals(action) && intent.getIntExtra("theme", 1) == 1) {
				RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout_2);
				// The text reads as the ram_in_use string, a colon and the percent, for example ":
				// 62%".
				views.setTextViewText(R.id.widget_ram, getString(R.string.ram_in_use) + ": " + AppUtils.getRamUsagePercent(this) + "%");
				views.setOnClickPendingIntent(R.id.refresh_button, WidgetDarkProvider.refreshPendingIntent(this));
				views.setOnClickPendingIntent(R.id.clear_button, WidgetDarkProvider.clearPendingIntent(this));
				// The container and the launch button both open the app.
				views.setOnClickPendingIntent(R.id.buttonContainer, WidgetDarkProvider.launchAppPendingIntent(this));
				views.setOnClickPendingIntent(R.id.launch_app_button, WidgetDarkProvider.launchAppPendingIntent(this));
				WidgetDarkProvider.updateWidget(this, views);
			}
		} finally {
			isUpdating = false;
			// stopSelf(startId) stops the service only if no newer start has arrived, so a later
			// queued request isn't cut short.
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}
}
