/*
 * Keeps a static handle to the running application and builds one analytics tracker per TrackerId
 * on first request. Later requests get the cached tracker back. instance is set only in onCreate,
 * so AppUtils.trackScreen works only once the application has been created.
 */
package com.Meldebex.optimizerphone;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: holds the analytics trackers, created on first use.
 */
public class AppAndroidOptimizer extends Application
{
    public enum TrackerId { APP_TRACKER }

    static AppAndroidOptimizer instance;
    private final HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    public void initTracker(TrackerId trackerId)
    {
        getTracker(trackerId);
    }

    public synchronized Tracker getTracker(TrackerId trackerId)
    {
        // The method is synchronized, so a check and put from two threads cannot create two
        // trackers for the same id.
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return trackers.get(trackerId);
    }
}
