/*
 * Records reports in memory and sends nothing, whereas the real service sends hits to Google
 * Analytics.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics service, which no registry here serves. It keeps the opt-out
 * and the reported activity starts and stops in memory and sends nothing. One instance per
 * application.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context application;
    private boolean appOptOut;
    /** "start Name" / "stop Name" for each reported activity, in order. */
    public final List<String> reports = new ArrayList<String>();

    private GoogleAnalytics(Context application) {
        this.application = application;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public void reportActivityStart(Activity activity) {
        reports.add("start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        reports.add("stop " + activity.getClass().getSimpleName());
    }

    /**
     * Ignores trackingId, which real trackers send their hits under.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(this);
    }
}
