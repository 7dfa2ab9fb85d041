/*
 * Carries the token fields of a login reply.
 */
package com.dallaro.electricMiles.data;

// e.g. { "access_token":"<access-token>", "token_type":"Bearer" }
public class LoginResponse extends Response {

    public String access_token;
    public String token_type;
    
    public LoginResponse() {

    }
    
    /**
     * Success only requires a non-empty access token; the token type is not checked.
     */
    public boolean didSucceed() {
        return (this.access_token != null) && (this.access_token.length() > 0);
    }

}
