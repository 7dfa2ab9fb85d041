/*
 * A like that also carries text, and its string form is that text.
 */
package com.dallaro.electricMiles.data;

public class Comment extends Like {
    
    public String body;
    
    public String toString() {
        return body;
    }
    
}
