/*
 * Makes a single straight-line route through the waypoints in their given order, its length
 * rounded to whole metres, with no request and no key. The library's Routing asks the Directions
 * API and may return several routes.
 */
package com.directions.route;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google-Directions-Android's route request (com.directions.route.Routing, with its
 * Builder; the library asks Google's Directions API, which is out of reach here). The route it
 * makes goes straight from waypoint to waypoint; its length is the sum of the great-circle
 * distances. Fewer than two waypoints, or a missing one, is a RouteException.
 */
public class Routing extends AbstractRouting {
    private static final String TAG = "Routing";
    private static final double EARTH_RADIUS_M = 6371008.8;

    private final TravelMode _travelMode;
    private final List<LatLng> _waypoints;

    private Routing(Builder builder) {
        super(builder._listener);
        _travelMode = builder._travelMode;
        _waypoints = builder._waypoints;
    }

    @Override
    protected ArrayList<Route> findRoutes() throws RouteException {
        if (_waypoints.size() < 2)
            throw new RouteException("A route needs at least two waypoints, got " + _waypoints.size());
        for (int i = 0; i < _waypoints.size(); i++) {
            if (_waypoints.get(i) == null)
                throw new RouteException("Waypoint " + i + " is missing");
        }

        double length = 0;
        for (int i = 1; i < _waypoints.size(); i++)
            length += distance(_waypoints.get(i - 1), _waypoints.get(i));
        // The travel mode only reaches this log line, whereas the library sends it with its
        // request.
        Log.d(TAG, _travelMode + " route of " + Math.round(length) + " m through " + _waypoints.size() + " points");

        ArrayList<Route> routes = new ArrayList<>();
        routes.add(new Route(_waypoints, (int) Math.round(length)));
        return routes;
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    private static double distance(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    public static class Builder {
        private TravelMode _travelMode = TravelMode.DRIVING;
        private RoutingListener _listener;
        private List<LatLng> _waypoints = new ArrayList<>();

        public Builder() {
        }

        public Builder travelMode(TravelMode travelMode) {
            _travelMode = travelMode;
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            _listener = listener;
            return this;
        }

        public Builder waypoints(LatLng... points) {
            _waypoints = new ArrayList<>(Arrays.asList(points));
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
