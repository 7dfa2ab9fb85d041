/*
 * Drives the Login screen through four cases: signing in with typed credentials, the retry toast
 * on bad input, skipping the form when a sign-in already exists, and the animator's views along
 * with the guest feed. Each test builds a fresh Login through start. It then reads the next
 * started intent and the latest toast to see where control went.
 */
package com.mitaria.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginTest extends AppTest {

    /**
     * Builds Login from a plain explicit intent with no extras.
     */
    private Login login() {
        return start(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class));
    }

    private void typeAndSignIn(Login login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // signin is called with a null view, so it must not depend on which view was clicked.
        login.signin(null);
    }

    @Test
    public void signingInOpensTheFeeds() {
        Login login = login();
        typeAndSignIn(login, "alice", "lakefront");
        // A successful sign-in finishes Login. The wait is needed before the started intent and
        // the client's session can be read.
        waitFor(() -> login.isFinishing());
        assertEquals(EntriesActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Welcome back Alice R.", ShadowToast.getTextOfLatestToast());
        assertTrue(DailyMileClient.getClient().isAuthenticated());
        assertEquals("alice", DailyMileClient.me.username);
    }

    @Test
    public void aWrongOrEmptyPasswordAsksAgain() {
        Login login = login();
        typeAndSignIn(login, "alice", "wrong");
        waitFor(() -> "Please try again :(".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toast record keeps the second wait from passing on the first attempt's
        // identical message.
        ShadowToast.reset();
        typeAndSignIn(login, "", "");
        waitFor(() -> "Please try again :(".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed attempt may start another screen or leave the client authenticated.
        assertNull(nextStarted(login));
        assertTrue(!DailyMileClient.getClient().isAuthenticated());
    }

    @Test
    public void aStoredTokenSkipsTheForm() {
        // The sign-in here happens before Login exists. Advancing the main looper by 125 ms runs
        // whatever Login posted for that span, and after that the feeds must already have been
        // started.
        signIn("bob", "pedals");
        Login login = login();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
        assertEquals(EntriesActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void theLoginScreensOtherViews() {
        Login login = login();
        ViewAnimator views = login.findViewById(R.id.loginview);
        // Each switcher takes a null view, so it can be called directly. After each call, the
        // animator must show that method's own child.
        login.promptAccount(null);
        assertEquals(Login.NOACCOUNT_VIEW, views.getDisplayedChild());
        login.register(null);
        assertEquals(Login.REGISTER_VIEW, views.getDisplayedChild());
        login.login(null);
        assertEquals(Login.LOGIN_VIEW, views.getDisplayedChild());

        login.openFeed(null);
        Intent guest = nextStarted(login);
        assertEquals(GuestActivity.class.getName(), guest.getComponent().getClassName());
        GuestActivity feeds = start(GuestActivity.class, guest);
        ShadowTabHost tabs = shadowOf(feeds.getTabHost());
        // The guest feed has no personal tab, only the three public ones, and it hides both action
        // buttons.
        assertNull(tabs.getSpecByTag("you & friends"));
        for (String feed : new String[] {"nearby", "popular", "everyone"}) {
            assertNotNull(tabs.getSpecByTag(feed));
        }
        assertEquals(View.GONE, feeds.findViewById(R.id.add_btn).getVisibility());
        assertEquals(View.GONE, feeds.findViewById(R.id.contextual_btn).getVisibility());
    }
}
