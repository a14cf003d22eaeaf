package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Analytics tracker (its server can't be had): each hit goes to the log as one
 * line, with the tracking id and the current screen name.
 */
public class Tracker {
    private final String m_TrackingId;
    private String m_ScreenName;

    Tracker(String trackingId) {
        m_TrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        m_ScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> line = new TreeMap<String, String>(hit);
        line.put("tid", m_TrackingId);
        line.put("cd", m_ScreenName);
        Log.i("Analytics", "hit " + line);
    }
}
