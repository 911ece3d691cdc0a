package com.locuslabs.sdk.maps.model;

import java.util.Locale;

/**
 * Stand-in for the LocusLabs SDK's geographic coordinate (com.locuslabs.sdk.maps.model.LatLng).
 */
public class LatLng {
    final double _lat;
    final double _lng;

    public LatLng(double lat, double lng) {
        _lat = lat;
        _lng = lng;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%.5f, %.5f", _lat, _lng);
    }
}
