package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Google Analytics v4's tracker (com.google.android.gms.analytics.Tracker, in
 * play-services-analytics-impl, which is not served). Keeps the screen name and, instead of sending
 * hits, logs each one (tag "GAv4"), with the screen name as "&cd".
 */
public class Tracker {
    private static final String TAG = "GAv4";

    private final int _configResId;
    private String _screenName;

    Tracker(int configResId) {
        _configResId = configResId;
    }

    public void setScreenName(String screenName) {
        _screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>(hit);
        if (_screenName != null && !params.containsKey("&cd"))
            params.put("&cd", _screenName);
        Log.i(TAG, "tracker 0x" + Integer.toHexString(_configResId) + " hit " + params);
    }
}
