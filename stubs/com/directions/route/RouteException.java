/*
 * Carries only the message given to its constructor.
 */
package com.directions.route;

/**
 * Stand-in for Google-Directions-Android's routing error (com.directions.route.RouteException):
 * why no route could be made.
 */
public class RouteException extends Exception {

    public RouteException(String message) {
        super(message);
    }
}
