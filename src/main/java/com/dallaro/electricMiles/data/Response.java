/*
 * Base reply carrying an error text and an HTTP status code.
 */
package com.dallaro.electricMiles.data;

public class Response {
    
    public String error;
    public int statusCode;
    
    public Response() {
    }
    
    /**
     * Accepts 200 through 298, and also 422.
     */
    public boolean isValid() {
        return (statusCode >= 200) && (statusCode < 299) || (statusCode == 422); 
    }

}
