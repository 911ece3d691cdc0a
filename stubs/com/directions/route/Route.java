/*
 * Keeps its own copy of the points, and only points and length.
 */
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google-Directions-Android's route (com.directions.route.Route): the points of the
 * route, to draw as a polyline, and its length.
 */
public class Route {
    private final List<LatLng> _points;
    private final int _distanceValue;

    Route(List<LatLng> points, int distanceValue) {
        _points = new ArrayList<>(points);
        _distanceValue = distanceValue;
    }

    public List<LatLng> getPoints() {
        return _points;
    }

    /**
     * The length in metres.
     */
    public int getDistanceValue() {
        return _distanceValue;
    }
}
