/*
 * Reply data for a comment, turned into a Comment by copying its time, user and body.
 */
package com.dallaro.electricMiles.data;

public class CommentResponse extends LikeResponse {

    public String body;
    
    public Comment getComment() {
        Comment c = new Comment();
        c.created_at = this.created_at;
        c.user = this.user;
        c.body = this.body;
        return c;
    }
    
}
