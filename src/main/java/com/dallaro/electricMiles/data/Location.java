/*
 * Holds a place name, which also serves as its text form.
 */
package com.dallaro.electricMiles.data;

public class Location {

    public String name;
    
    public Location() {
        super();
    }

    public String toString() {
        return name;
    }

}
