/*
 * Exercises the options menu on three activities, plus the colophon screen. pick builds a
 * RoboMenu, lets the activity fill it in onPrepareOptionsMenu, and fires the item with a matching
 * title. Each test then reads the intent that item started: a mail chooser, a Login intent flagged
 * to log in, or, after the log-out dialog is confirmed, a Login intent flagged to exit.
 */
package com.mitaria.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTest {

    /** Opens the options menu and picks the item with that title. */
    private static void pick(Activity activity, String title) {
        // The menu is filled through onPrepareOptionsMenu, not onCreateOptionsMenu, so the
        // activity must add its items there. Every menu tested holds exactly two items.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(2, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(title)) {
                // The item must report that it was handled. A title that matches no item falls
                // through to the error below instead of passing.
                assertTrue(activity.onOptionsItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    @Test
    public void contactUsAndLogInAsAGuest() {
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        pick(guest, "Contact Us");
        Intent chooser = nextStarted(guest);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent in EXTRA_INTENT. Its mailto data carries the
        // address, and the subject names the app and version.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Android Miles 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        pick(guest, "Log In");
        Intent login = nextStarted(guest);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("login", false));
        // Log In from the guest screen also finishes that screen, so the guest feed is not left
        // beneath Login.
        assertTrue(guest.isFinishing());

        // The base activity must offer the same Log In item with the same flag.
        DailyMileActivity plain = Robolectric.buildActivity(DailyMileActivity.class).setup().get();
        pick(plain, "Log In");
        assertTrue(nextStarted(plain).getBooleanExtra("login", false));
    }

    @Test
    public void logOutReturnsToLoginSignedOut() {
        signIn("alice", "lakefront");
        EntriesActivity home = Robolectric.buildActivity(EntriesActivity.class).setup().get();
        pick(home, "Log Out");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Logging out only happens through the dialog's positive button. Idling the main looper
        // runs the work that click posts before the client is checked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DailyMileClient.getClient().isAuthenticated());
        // After signing out, the current user must equal the shared guest user.
        assertEquals(User.guest, DailyMileClient.me);

        Intent exit = nextStarted(home);
        assertTrue(exit.getBooleanExtra("exit", false));
        Login login = start(Login.class, exit);
        // An exit-flagged intent makes Login finish at once and set its static LOGOUT flag.
        assertTrue(login.isFinishing());
        assertTrue(Login.LOGOUT);
    }

    @Test
    public void theColophonOpens() {
        Colophon colophon = Robolectric.buildActivity(Colophon.class).setup().get();
        ViewGroup content = colophon.findViewById(android.R.id.content);
        // The colophon's first child under the content root is a text view opening with the app
        // name.
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("Android Miles"));
    }
}
