package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v4's hit builders (com.google.android.gms.analytics.HitBuilders,
 * in play-services-analytics-impl, which is not served).
 */
public class HitBuilders {

    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        /**
         * The hit's parameters: its type, "&t" = "screenview".
         */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
