/*
 * Records who acted and when. The timestamp text is parsed into a date once and cached, then
 * formatted as an absolute or relative string.
 */
package com.dallaro.electricMiles.data;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Like {

    static final String dateFormatString = "EEEE, MMM d h:mm a"; 
    static final String dateParseString = "yyyy-MM-dd'T'HH:mm:ss"; // 2011-02-01T16:44:54Z

    /**
     * One formatter shared by every instance, including comments; getDate sets it to UTC before
     * each parse.
     */
    static final SimpleDateFormat parseDateFormat = new SimpleDateFormat(dateParseString);
    static final SimpleDateFormat entryDateFormat = new SimpleDateFormat(dateFormatString);

    public String created_at;
    public User user;    
    private Date date;
    
    /**
     * On the first call it strips the last character of created_at, parses the rest as UTC, and on
     * failure logs the text and uses the current time. Later calls return the cached date even if
     * created_at has since changed, and created_at must be set before the first call.
     */
    public Date getDate() {
        if (this.date == null) {
            // only create the first time and then reuse after that
            String parseable = this.created_at.substring(0, this.created_at.length() - 1); // remove terminal 'Z'

            try { 
                parseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                this.date = parseDateFormat.parse(parseable);
            } catch (ParseException e) {
                Log.e("electricMiles.Like", "unable to parse date : " + parseable);
                this.date = new Date();
            }
        }
        return this.date;
    }
    
    public String getDateString() {
        return entryDateFormat.format(getDate());
    }
    
    /**
     * Delegates to Entry's bucketing, so likes, comments and entries use the same relative
     * wording.
     */
    public String getRelativeDateString(Date now) {
        long intervalInMilliSeconds = getDate().getTime() - now.getTime();
        return Entry.stringForTimeinterval(intervalInMilliSeconds);
    }

}
