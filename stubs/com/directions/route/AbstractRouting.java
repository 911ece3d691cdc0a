/*
 * A null result from findRoutes is how failure reaches onPostExecute, which then passes the
 * RouteException saved by doInBackground; on equal lengths the earlier route counts as shortest.
 */
package com.directions.route;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Stand-in for Google-Directions-Android's routing task (com.directions.route.AbstractRouting; the
 * library is not served). As the library does, it is an AsyncTask: execute() calls onRoutingStart,
 * computes the routes off the main thread, then reports on the main thread
 * onRoutingSuccess(routes, index of the shortest) or onRoutingFailure, or onRoutingCancelled.
 */
public abstract class AbstractRouting extends AsyncTask<Void, Void, ArrayList<Route>> {

    public enum TravelMode {
        DRIVING
    }

    private final RoutingListener _listener;
    private RouteException _error;

    protected AbstractRouting(RoutingListener listener) {
        _listener = listener;
    }

    /**
     * Makes the routes, in the background.
     */
    protected abstract ArrayList<Route> findRoutes() throws RouteException;

    @Override
    protected void onPreExecute() {
        _listener.onRoutingStart();
    }

    @Override
    protected ArrayList<Route> doInBackground(Void... voids) {
        try {
            return findRoutes();
        } catch (RouteException e) {
            _error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Route> routes) {
        if (routes == null) {
            _listener.onRoutingFailure(_error);
            return;
        }
        int shortest = 0;
        for (int i = 1; i < routes.size(); i++) {
            if (routes.get(i).getDistanceValue() < routes.get(shortest).getDistanceValue())
                shortest = i;
        }
        _listener.onRoutingSuccess(routes, shortest);
    }

    @Override
    protected void onCancelled() {
        _listener.onRoutingCancelled();
    }
}
