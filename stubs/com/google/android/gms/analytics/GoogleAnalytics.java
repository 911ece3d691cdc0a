package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics v4's entry point (com.google.android.gms.analytics.GoogleAnalytics,
 * in play-services-analytics-impl, which is not served): one instance per process, making Trackers
 * that log their hits.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics _instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        // The context goes unused here, while the real GoogleAnalytics keeps it to dispatch hits.
        if (_instance == null)
            _instance = new GoogleAnalytics();
        return _instance;
    }

    /**
     * A tracker for the configuration resource (an XML resource id); the configuration is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
