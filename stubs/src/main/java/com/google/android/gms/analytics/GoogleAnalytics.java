package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (its server can't be had): trackers hand each hit to the log.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics s_Instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return s_Instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
