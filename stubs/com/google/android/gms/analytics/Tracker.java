/*
 * Stores screen views in memory instead of sending them.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service's tracker: keeps the screen views sent to it in memory, none
 * while the app is opted out, and sends nothing.
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    public final List<String> screenViews = new ArrayList<String>();

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void sendScreenView(String screenName) {
        if (!analytics.getAppOptOut()) screenViews.add(screenName);
    }
}
