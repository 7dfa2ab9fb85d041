/*
 * Describes one media file by pixel size, address and kind.
 */
package com.dallaro.electricMiles.data;

public class MediaReference {

    public int width; 
    public int height;
    public String url; 
    public String type;   // image video

}
