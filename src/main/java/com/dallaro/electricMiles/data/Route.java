/*
 * Describes a saved route with its name, activity, distance, encoded samples and geometry. The
 * distance accessors pass through to its Distance.
 */
package com.dallaro.electricMiles.data;

public class Route {
    
    public int id;
    String name;
    String activity_type; // Run
    Distance distance;
    String encoded_samples;
    Geo geo;

    public Distance getDistance() {
        return distance;
    }
    
    /**
     * Requires distance to be set, as does getDistanceUnits.
     */
    public double getDistanceValue() {
        return distance.getValue();
    }
    
    public String getDistanceUnits() {
        return distance.getUnits();
    }
    
    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

}
