package com.directions.route;

import java.util.ArrayList;

/**
 * Stand-in for Google-Directions-Android's routing callback (com.directions.route.RoutingListener;
 * the library is not served). Called on the main thread.
 */
public interface RoutingListener {
    void onRoutingFailure(RouteException e);

    void onRoutingStart();

    void onRoutingSuccess(ArrayList<Route> routes, int shortestRouteIndex);

    void onRoutingCancelled();
}
