/*
 * Pairs full and preview media references with a bitmap held only in memory.
 */
package com.dallaro.electricMiles.data;

import android.graphics.Bitmap;

public class Media {

    public Media() {
    }
    
    public MediaReference content;
    public MediaReference preview;

    transient Bitmap image; // decoded locally, never part of a reply
    
    /**
     * Requires content and its type to be set. The type is compared without regard to case: image
     * gives a photo, video gives a video, and anything else gives something.
     */
    public String toString() {
        return (content.type.equalsIgnoreCase("image")) 
                ? "a photo" 
                : (content.type.equalsIgnoreCase("video")) 
                    ? "a video" 
                    : "something";
    }
}
