/*
 * Wraps an array of entries, and getSample fills it from Entry's sample data.
 */
package com.dallaro.electricMiles.data;

public class Feed {

    /**
     * Stays null until assigned, because the constructor sets nothing.
     */
    Entry[] entries;    

    public Feed() { }

    public Entry[] getEntries() {
        return entries;
    }

    public static Feed getSample() {

        Entry[] entries = Entry.getSamples();

        Feed feed = new Feed();
        feed.entries = entries;
        
        return feed;
    }
    
}
