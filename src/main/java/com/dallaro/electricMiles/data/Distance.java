/*
 * Holds a number with a unit label and formats it for display with at most two decimal places.
 */
package com.dallaro.electricMiles.data;

import java.text.DecimalFormat;

public class Distance {
    
    public static final String MILES = "miles";
    public static final String MINUTES = "minutes";
    public static final String METERS = "meters";
    public static final String KILOMETERS = "kilometers";
    public static final String YARDS = "yards";
    
    /**
     * The 0.## pattern drops trailing zeros, so 3.0 prints as 3 and 3.456 rounds to 3.46.
     */
    static final DecimalFormat twoPlaces = new DecimalFormat("0.##");
            
    double value;
    String units = ""; // MILES MINUTES
    
    public Distance(double v, String u) {
        setValue(v);
        units = u;
    }

    public double getValue() {
        return value;
    }
    public String getUnits() {
        return units;
    }
    public void setUnits(String units) {
        this.units = units;
    }

    public String getValueString() {
        return twoPlaces.format(getValue());
    }
    
    public String toString() {
        // Zero or negative values print a placeholder, while 5.25 with units miles prints as 5.25
        // miles.
        return (getValue() > 0) ? twoPlaces.format(getValue()) + " " + units : "(no distance)";
    }

    public void setValue(double value) {
        this.value = value;
    }
    
}
