/*
 * Pins the text rules of Entry, Workout and Distance that feed rows display: relative time
 * phrases, message previews cut at sentence ends, duration phrases, distance and activity
 * summaries, and pace or speed strings. Each case pairs a fixed input with its exact expected
 * string, so any change in wording or rounding fails here. The last case turns kilometers on,
 * which changes the pace shown for a run.
 */
package com.mitaria.em;

import static org.junit.Assert.assertEquals;

import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.data.Distance;
import com.dallaro.electricMiles.data.Entry;
import com.dallaro.electricMiles.data.Workout;

import org.junit.Test;

/** The rules FeedAdapter shows entries by: relative dates, previews, durations, pace and speed. */
public class FeedRulesTest extends AppTest {

    /**
     * The intervals are in milliseconds.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 1440 * MINUTE;

    @Test
    public void relativeDates() {
        // Amounts of time in the past; the loop negates each one, and the two arrays pair up by
        // index. For example, 30 hours reads "a day ago" and 400 days reads "about a year ago".
        long[] ago = {0, 5 * MINUTE, 60 * MINUTE, 180 * MINUTE, 30 * 60 * MINUTE, 5 * DAY, 45 * DAY, 90 * DAY,
            400 * DAY, 3 * 365 * DAY};
        String[] said = {"just now", "5 minutes ago", "about an hour ago", "about 3 hours ago", "a day ago",
            "5 days ago", "about a month ago", "3 months ago", "about a year ago", "over 3 years ago"};
        for (int i = 0; i < ago.length; i++) {
            assertEquals(said[i], Entry.stringForTimeinterval(-ago[i]));
        }
        // A positive interval reads as a plain length, without "ago".
        assertEquals("5 minutes", Entry.stringForTimeinterval(5 * MINUTE));
    }

    @Test
    public void longMessagesGetASentencePreview() {
        Entry entry = new Entry();
        entry.message = "Short and sweet.";
        assertEquals("Short and sweet.", entry.getMessagePreview());
        // With its period each sentence is 50 characters, so six of them make a 300-character
        // message. The preview keeps the first five, 250 characters, and ends them with "...
        // (more)".
        String sentence = "This sentence is exactly fifty characters long ok";
        entry.message = sentence + "." + sentence + "." + sentence + "." + sentence + "." + sentence + "." + sentence + ".";
        assertEquals(sentence + "." + sentence + "." + sentence + "." + sentence + "." + sentence + "... (more)",
                entry.getMessagePreview());
    }

    /**
     * Builds a workout from a type, a distance with its unit, and a duration in seconds.
     */
    private static Workout workout(String type, double distance, String units, int seconds) {
        Workout workout = new Workout();
        workout.setActivityType(type);
        workout.setDistance(new Distance(distance, units));
        workout.setDuration(seconds);
        return workout;
    }

    @Test
    public void durationsAndDistances() {
        // Zero seconds reads "awhile"; 3700 seconds, just over an hour, reads "about an hour";
        // 5400 seconds spells out the extra 30 minutes.
        assertEquals("awhile", workout("Running", 1, "miles", 0).getDurationString());
        assertEquals("about an hour", workout("Running", 1, "miles", 3700).getDurationString());
        assertEquals("an hour and 30 minutes", workout("Running", 1, "miles", 5400).getDurationString());
        assertEquals("about 5 minutes", workout("Running", 1, "miles", 300).getDurationString());
        assertEquals("10 minutes", workout("Running", 1, "miles", 600).getDurationString());
        assertEquals("3.5 miles", new Distance(3.50, "miles").toString());
        // A zero distance prints a placeholder, and a workout with no distance is summarized by
        // its duration instead.
        assertEquals("(no distance)", new Distance(0, "miles").toString());
        assertEquals("ran 3.1 miles", workout("Running", 3.1, "miles", 0).toString());
        assertEquals("worked out for about an hour", workout("Fitness", 0, "miles", 3600).toString());
    }

    @Test
    public void paceSpeedAndSwimTimes() {
        // 3 miles in 1800 seconds is 600 seconds a mile, shown as 10:00. Cycling 25 miles in 7200
        // seconds is 12.5 mph, whatever the case of the type.
        assertEquals("10:00 pace ", workout("Running", 3, "miles", 1800).getRateString());
        assertEquals("12.5 mph", workout("Cycling", 25, "miles", 7200).getRateString());
        assertEquals("12.5 mph", workout("cycling", 25, "miles", 7200).getRateString());
        // A swim's rate string is its duration: 1800 seconds reads "30 minutes".
        Workout swim = workout("Swimming", 1500, "meters", 1800);
        assertEquals("30 minutes", swim.getRateString());
        assertEquals("swam 1500 meters", swim.toString());
        // Turns metric on for the last case: 1525 seconds over 5 km is 305 seconds a kilometer,
        // shown as 5:05 with the km unit.
        DailyMileClient.getClient().toggleKilometers();
        assertEquals("5:05 pace  (km)", workout("Running", 5, "kilometers", 1525).getRateString());
    }
}
