/*
 * Drives the self-update flow under Robolectric for a user signed in on a phone with mounted
 * external storage, all set up before each test. offer() opens the entries screen and waits until
 * the update dialog is showing, and press() clicks one of its buttons and then drains the main
 * looper so the click's work has run. Declining stores SKIPPED and makes a later update check
 * answer false. Accepting finishes the home screen, starts Update, fills its progress dialog and
 * fires an install intent for the downloaded file. A download made after the API server is stopped
 * ends with an error toast.
 */
package com.mitaria.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dallaro.electricMiles.DailyMileClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {

    @Before
    public void onAUsersPhone() {
        ShadowBuild.setFingerprint("dailymile/phone:15/release-keys");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("alice", "lakefront");
    }

    /** Opens the feeds and waits for the update offer. */
    private EntriesActivity offer() {
        EntriesActivity home = Robolectric.buildActivity(EntriesActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available!\nInstall now?", shadowOf(dialog).getMessage().toString());
        return home;
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, so the assertions that follow
        // press see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nopeStopsTheOffer() {
        offer();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("SKIPPED", DailyMileClient.getClient().getPreferences().getString("last_update", null));

        // A one-slot array lets the lambda store the callback's answer, and null means no answer
        // yet, which is the condition waitFor polls on.
        final Boolean[] offered = new Boolean[1];
        DailyMileClient.getClient().requestUpdate(available -> offered[0] = available);
        waitFor(() -> offered[0] != null);
        assertFalse(offered[0]);
    }

    @Test
    public void yesDownloadsWithProgressAndInstalls() {
        EntriesActivity home = offer();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = nextStarted(home);
        assertEquals(Update.class.getName(), intent.getComponent().getClassName());
        assertTrue(home.isFinishing());

        Update update = start(Update.class, intent);
        assertEquals(40000, update.progressDialog.getMax());
        waitFor(update::isFinishing);
        assertEquals(40000, update.progressDialog.getProgress());
        assertEquals(40000, Update.download.length());
        Intent install = nextStarted(update);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Update.download.getPath(), install.getData().getPath());
    }

    @Test
    public void aFailedDownloadSaysWhy() {
        EntriesActivity home = offer();
        press(DialogInterface.BUTTON_POSITIVE);
        // Stopping the server only after the offer has been shown lets the dialog appear, so it is
        // the download that runs against the stopped server.
        api.stop();
        Update update = start(Update.class, nextStarted(home));
        waitFor(update::isFinishing);
        assertTrue(DailyMileClient.hasError());
        assertEquals(DailyMileClient.getError(), ShadowToast.getTextOfLatestToast());
        assertTrue(DailyMileClient.getError().startsWith("Update failed"));
    }
}
