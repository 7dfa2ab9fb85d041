/*
 * Reply data for a posted note, extending the like reply with message, comments, likes and id.
 */
package com.dallaro.electricMiles.data;

public class NoteResponse extends LikeResponse {

    public String message;
    public String permalink;
    public Comment[] comments;
    public Like[] likes;
    public int id;

    public NoteResponse() {
    }
    
    /**
     * Copies only the id, time, author and message; the comments, likes and permalink stay behind.
     */
    Entry getEntry() {
        Entry e = new Entry();
        e.id = this.id;
        e.at = this.created_at;
        e.user = this.user;
        e.message = this.message;
        return e;
    }

}
