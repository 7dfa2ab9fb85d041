/*
 * Checks the client against the local server: failed reads still give consumers empty objects,
 * unsigned posts come back unauthorized, a sign-in's profile can be restored from preferences, and
 * the settings toggles flip and persist.
 */
package com.mitaria.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.data.Entry;
import com.dallaro.electricMiles.data.Feed;
import com.dallaro.electricMiles.data.Friends;
import com.dallaro.electricMiles.data.Response;
import com.dallaro.electricMiles.data.Routes;
import com.dallaro.electricMiles.data.User;

import org.junit.Test;

/** The client's failure paths and settings, which every screen rests on. */
public class ClientTest extends AppTest {

    @Test
    public void aFailedReadHandsOnEmptyRepliesNeverNull() {
        // With the server stopped every read fails, so each consumer must receive its Fetch
        // fallback.
        api.stop();
        DailyMileClient client = DailyMileClient.getClient();
        final Object[] replies = new Object[3];
        client.requestFeedType(DailyMileClient.EVERYONE_FEED, feed -> replies[0] = feed);
        client.requestFriendsForUsername("alice", friends -> replies[1] = friends);
        client.requestRoutes(routes -> replies[2] = routes);
        waitFor(() -> replies[0] != null && replies[1] != null && replies[2] != null);
        // The empty Feed carries no entries list at all, while the empty Friends and Routes report
        // zero-length arrays.
        assertNull(((Feed) replies[0]).getEntries());
        assertEquals(0, ((Friends) replies[1]).getFriends().length);
        assertEquals(0, ((Routes) replies[2]).getRoutes().length);

        // getUser blocks; a failed read gives back a bare user with only the username set.
        User nobody = client.getUser("nobody");
        assertEquals("nobody", nobody.username);
        assertEquals("an athlete", client.getAthleteType(nobody));
    }

    @Test
    public void postingNeedsASignedInUser() {
        DailyMileClient client = DailyMileClient.getClient();
        // There is no token, so the server answers 401, and post still returns a reply carrying
        // that status.
        Response note = client.postNote("Out the door");
        assertEquals(401, note.statusCode);
        assertFalse(note.isValid());
        Entry entry = new Entry();
        entry.id = 7;
        // A rejected like leaves the entry's likes untouched.
        assertFalse(client.postLike(entry));
        assertFalse(entry.hasLikes());
    }

    @Test
    public void aSignInSurvivesARestart() {
        signIn("carol", "laps");
        // Reads back what sign-in saved, the same way the client constructor does on a restart.
        User restored = User.fromPreferences(DailyMileClient.getClient().getPreferences());
        assertEquals("carol", restored.username);
        assertEquals("Carol S.", restored.display_name);
        assertNotNull(restored.getPhotoURL());
    }

    @Test
    public void settingsToggleAndPersist() {
        DailyMileClient client = DailyMileClient.getClient();
        // useMetric follows the kilometers setting, which starts false here.
        assertFalse(DailyMileClient.useMetric());
        assertTrue(client.toggleKilometers());
        assertTrue(DailyMileClient.useMetric());
        // Meters is a separate setting: two toggles bring it back to false.
        assertTrue(client.toggleMeters());
        assertFalse(client.toggleMeters());
        assertFalse(client.useMeters());
    }
}
