/*
 * Wraps an array of routes that starts empty rather than null.
 */
package com.dallaro.electricMiles.data;

public class Routes {

    Route[] routes = new Route[0];

    public Routes() { }

    public Route[] getRoutes() {
        return routes;
    }

}
