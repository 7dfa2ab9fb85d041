/*
 * Reply data for a like, converted to a Like by copying its user and creation time.
 */
package com.dallaro.electricMiles.data;

public class LikeResponse extends Response {
 
    public User user;
    public String created_at;

    public Like getLike() {
        Like like = new Like();
        like.user = this.user;
        like.created_at = this.created_at;
        return like;
    }
}
