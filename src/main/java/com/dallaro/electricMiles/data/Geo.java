/*
 * Holds a geometry type name and its flat array of coordinate numbers.
 */
package com.dallaro.electricMiles.data;

public class Geo {

    String type;   // e.g. "LineString"
    float[] coordinates;  

}
