/*
 * Models one feed item: a note by a user with an optional workout, media, location, comments and
 * likes. The timestamp text in at is parsed as UTC on each getDate call. The result is either
 * formatted as a calendar string or compared with a caller's now to give relative wording through
 * stringForTimeinterval, which Like also reuses. Likes and comments grow by copying into a new
 * array one item at a time. Long messages are shortened to a preview that is built once and
 * cached.
 */
package com.dallaro.electricMiles.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class Entry {

    static final String dateFormatString = "EEEE, MMM d h:mm a"; 
    static final String dateParseString = "yyyy-MM-dd'T'HH:mm:ss"; // 2011-02-01T16:44:54Z
    
    /**
     * One formatter shared by every entry and every caller; getDate switches it to UTC before each
     * parse.
     */
    public static final SimpleDateFormat parseDateFormat = new SimpleDateFormat(dateParseString);
    /**
     * Formats in the default time zone, because only parseDateFormat is switched to UTC; the
     * output reads as weekday, short month, day and 12-hour time.
     */
    static final SimpleDateFormat entryDateFormat = new SimpleDateFormat(dateFormatString);
    
    private static final String TAG = "ElectricMiles.Entry";
    private static final boolean DEBUG = false;
    
    /**
     * Messages of this many characters or more get a shortened preview instead of the full text.
     */
    private static int MAX_LENGTH = 256;
    
    public int id;
    public float latitude;
    public float longitude;
    public String message;
    protected String at;
    public User user;
    protected Location location;
    public Comment[] comments;
    public Like[] likes;
    public Workout workout;
    public Media[] media;
    protected Date date;
    /**
     * Holds the preview once built, so the splitting work in getMessagePreview runs only on the
     * first call for a long message.
     */
    private String truncated;   
    
    public boolean isWorkout() {
        return (workout != null);
    }
    
    public boolean hasLikes() {
        return (likes != null) && (likes.length > 0);
    }
    
    /**
     * Copies the array into a list, appends, and copies back; because the list is then longer,
     * toArray returns a new Like array one slot larger.
     */
    public void addLike(Like like) {
        if (likes == null) {
            likes = new Like[1];
            likes[0] = like;
        } else {
            ArrayList<Like> alrL = new ArrayList<Like>(Arrays.asList(likes));
            alrL.add(like);
            likes = alrL.toArray(likes);
        }
    }
    
    public boolean hasComments() {
        return (comments != null) && (comments.length > 0);
    }
    
    /**
     * Grows the comments array the same way addLike grows likes, one new array per added comment.
     */
    public void addComment(Comment comment) {
        if (comments == null) {
            comments = new Comment[1];
            comments[0] = comment;
        } else {
            ArrayList<Comment> alrC = new ArrayList<Comment>(Arrays.asList(comments));
            alrC.add(comment);
            comments = alrC.toArray(comments);
        }
    }
    
    public boolean hasMessage() {
        return (message != null) && (message.length() > 0);
    }
    
    public boolean hasMedia() {
        return (media != null) && (media.length > 0);
    }
    
    /**
     * Returns only the first media item, or null when there is none.
     */
    public Media getMedia() {
        Media media = null;
        if ((this.media != null) && (this.media.length > 0)) {
            media = this.media[0];
        } 
        return media;
    }
    
    /**
     * Text under 256 characters comes back unchanged. Longer text is split at periods, and whole
     * sentences are added back, each with its period restored, while the total stays under the
     * limit; then ".. (more)" is appended. If the first sentence alone reaches the limit, the
     * preview is just ".. (more)". The result is cached, so it reflects the message as it was at
     * the first call.
     */
    public String getMessagePreview() {
        String preview = null;
        if (message == null) {
            preview = null;
        }
        else if (message.length() < MAX_LENGTH) {
            preview = message;
        }
        else {
            if (truncated == null) {
                StringBuffer sb = new StringBuffer();
                String[] snippets = message.split("\\.");
                int i = 0;
                while ((i < snippets.length) && (sb.length() + snippets[i].length() < MAX_LENGTH)) {
                    sb.append(snippets[i]);
                    sb.append(".");
                    i++;
                }
                sb.append(".. (more)");
                truncated = sb.toString();
            }
            preview = truncated;
        }
        return preview;
    }
    
    /**
     * Requires at to be set; it drops the last character, expected to be Z, and parses the rest as
     * UTC. Text that does not parse yields the current time, and nothing is cached, so every call
     * parses again.
     */
    public Date getDate() {
        Date date = null;
        String parseable = at.substring(0, at.length() - 1); // remove terminal 'Z'

        try { 
            parseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = parseDateFormat.parse(parseable);
        } catch (ParseException e) {
            date = new Date();
        }
        return date;
    }
    
    public String getDateString() {
        return entryDateFormat.format(getDate());
    }
    
    /**
     * An entry in the past gives a negative interval; for example, 3 hours before now is -10800000
     * ms, which reads as about 3 hours ago.
     */
    public String getRelativeDateString(Date now) {
        long intervalInMilliSeconds = getDate().getTime() - now.getTime();
        return stringForTimeinterval(intervalInMilliSeconds);
    }
    
    public boolean hasLocation() {
        return (location != null) && (location.name.length() > 0);
    }
    
    public String getLocationString() {
        return location.name;
    }
    
    public String toString() {
        return (isWorkout()) 
                ? user + " " + workout 
                : hasMedia() ? user + " posted " + media[0] :  user + " wrote a note";
    }

    public boolean hasRate() {
        return (workout != null) && workout.hasRate();
    }
    
    /**
     * The interval is turned into minutes, rounded, and made positive, so past and future times
     * share the same buckets.
     */
    public static String stringForTimeinterval(long milliSeconds) {
        String intervalString = "";
        double interval = milliSeconds / (1000d * 60d);  // in minutes

        double deltaInt = Math.abs(Math.round(interval));
        
        double justNowStart = 0;
        double justNowLimit = 1.0;               // 0 to 1 minutes
        double fewMinutesLimit = 44.0;           // 2 to 44 minutes
        double aboutAnHourLimit = 89.0;          // 45 to 89 minutes
        double hoursLimit = 1440d - 1d;          // 90 min to 23 hrs 59 min
        double aroundADayLimit = (2d*1440) - 1;  // 24 hours to 47 hrs 59 min
        double daysLimit = (30d*1440) - 1;       // 48 hours to 29d 23h 59 min
        double aboutAMonthLimit = (60d*1440)-1;  // 29 d 24 h to 59 d 23 h 59 min
        double monthsLimit = (365d*1440)-1;      // 60 days to less than a year
        double aboutAYearLimit = (2d*365*1440)-1;  // 1 year to less than 2 years
        
        // Each bucket starts one minute past the previous limit, so every whole-minute value falls
        // into exactly one. For example, 50 minutes gives about an hour, and 4320 minutes lies
        // between 2880 and 43199 and gives round(4320/1440) = 3 days.
        if ((deltaInt >= justNowStart) && (deltaInt <= justNowLimit)) {
            // < 1 minute
            intervalString = "just now";
        } else if ((deltaInt >= justNowLimit+1d) && (deltaInt <= fewMinutesLimit)) {
            // 2 to 44 minutes
            intervalString = Math.round(deltaInt) + " minutes";
        } else if ((deltaInt >= fewMinutesLimit+1d) && (deltaInt <= aboutAnHourLimit)) {
            // 45 to 89 minutes
            intervalString = "about an hour";
        } else if ((deltaInt >= aboutAnHourLimit+1d) && (deltaInt <= hoursLimit)) {
            // 90 min to 23 hrs 59 min
            intervalString = "about " + Math.round(deltaInt/60d) + " hours";    
        } else if ((deltaInt >= hoursLimit+1d) && (deltaInt <= aroundADayLimit)) {
            // 24 hours to 47 hrs 59 min
            intervalString = "a day";    
        } else if ((deltaInt >= aroundADayLimit+1d) && (deltaInt <= daysLimit)) {
            // 48 hours to 29d 23h 59 min
            intervalString = Math.round(deltaInt/1440d) + " days";  
        } else if ((deltaInt >= daysLimit+1d) && (deltaInt <= aboutAMonthLimit)) {
            // 29 d 24 h to 59 d 23 h 59 min
            intervalString = "about a month";    
        } else if ((deltaInt >= aboutAMonthLimit+1d) && (deltaInt <= monthsLimit)) {
            // 60 days to less than a year (365 days)
            intervalString = Math.round(deltaInt/(30d*1440)) + " months";    
        } else if ((deltaInt >= monthsLimit+1d) && (deltaInt <= aboutAYearLimit)) {
            // 1 year to less than 2 years
            intervalString = "about a year"; 
        } else {
            // 2 years or more
            intervalString = "over " + Math.round(deltaInt/(365d*1440)) + " years";    
        }

        // "just now" never gets the " ago" suffix
        if ((milliSeconds < 0) && (deltaInt > justNowLimit)) {
            intervalString = intervalString + " ago";
        }
        // Future times never get a suffix, so 3 days ahead reads as 3 days.
        return intervalString;
    }
    
    /**
     * Builds four entries, pairing each index with the sample user and sample workout of the same
     * index, with timestamps one hour apart going backwards. Workout.getSamples must return at
     * least four items.
     */
    public static Entry[] getSamples() {
        
        Entry[] entries = new Entry[4];
        
        User[] users = User.getSamples();
        Workout[] workouts = Workout.getSamples();
        int i = 0;
        
        entries[0] = new Entry();
        entries[0].user = users[i];
        entries[0].message = "Despite the cold, it was good to clear my head for a bit.";
        entries[0].at = "2011-03-24T04:18:01Z";
        entries[0].workout = workouts[i];
        
        entries[++i] = new Entry();
        entries[1].user = users[i];
        entries[1].message = "I'm here to read manga, write code, and drink beer. And I'm out of manga." ;
        entries[1].at = "2011-03-24T03:18:01Z";
        entries[i].workout = workouts[i];

        entries[++i] = new Entry();
        entries[2].user = users[i];
        entries[2].message = "Maybe we'll go for a run tomorrow.";
        entries[2].at = "2011-03-24T02:18:01Z";
        entries[i].workout = workouts[i];

        
        entries[++i] = new Entry();
        entries[3].user = users[i];
        entries[3].message = "Just a quick warmup before dinner." ;
        entries[3].at = "2011-03-24T01:18:01Z";
        entries[i].workout = workouts[i];

        return entries;
    }
}
