/*
 * Base class for the Robolectric tests. Before each test it starts an ApiServer on port 0, points
 * the client's API, update and mobile system properties at it, and signs out, so every test begins
 * as the guest. The client's requests run as AsyncTasks whose results are posted to the main
 * looper, so waitFor idles that looper in a loop until a condition holds or ten seconds pass.
 * Helpers sign in through the client, build activities, and read intents from tabs and from
 * started activities.
 */
package com.mitaria.em;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.dallaro.electricMiles.DailyMileClient;

import dailymile.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.util.function.BooleanSupplier;

/** Runs the app against a fresh API replacement on a free loopback port, signed out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected ApiServer api;

    @Before
    public void startApi() throws Exception {
        api = ApiServer.start(0);
        System.setProperty("dailymile.api", api.url());
        System.setProperty("dailymile.update", api.url() + "/update.json");
        System.setProperty("dailymile.mobile", api.url());
        // Clears any stored token and resets the static user, so no test inherits a sign-in.
        DailyMileClient.getClient().logout();
        Login.LOGOUT = false;
    }

    @After
    public void stopApi() {
        // Stopped after each test, so the next test gets a fresh server.
        api.stop();
    }

    /** Idles the main thread until done holds, so background replies get delivered. */
    protected static void waitFor(BooleanSupplier done) {
        // A ten-second deadline: a condition that never holds fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the onPostExecute callbacks queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep gives the background thread time to progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in through the login screen's own call. */
    protected void signIn(String username, String password) {
        // An array, so the anonymous consumer can set it; the wait ends when the callback fires,
        // whether or not sign-in succeeded.
        final boolean[] answered = new boolean[1];
        DailyMileClient.getClient().requestLogin(new DailyMileClient.LoginConsumer() {
            public void didLogin(boolean authenticated) {
                answered[0] = true;
            }
        }, username, password);
        waitFor(() -> answered[0]);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent a TabActivity's tab would start; Robolectric's tabs start none themselves. */
    protected static Intent tabIntent(TabHost host, String tag) {
        // Reads the content intent stored in the tab spec's shadow.
        TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
    }

    protected static Intent nextStarted(Activity activity) {
        // Takes the next intent the activity started, or null when it started none.
        return shadowOf(activity).getNextStartedActivity();
    }
}
