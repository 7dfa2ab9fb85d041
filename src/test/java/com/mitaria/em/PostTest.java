/*
 * Covers posting from the feeds: a note with share toggles, picking a workout type, a workout
 * filled from a loaded route in miles or yards, and photos from the camera or the gallery. tapAdd
 * signs in and opens the add popup on EntriesActivity. Each post is then read back as the newest
 * item of the API's entries feed, so what was stored is checked, not just what the screen shows.
 * The photo tests register MediaScanner as the media store provider, so camera output and picked
 * images resolve to files the test controls. Static fields such as WorkoutForm.routes and
 * EntriesActivity.fileUri are cleared where a test needs them empty.
 */
package com.mitaria.em;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dallaro.electricMiles.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;

public class PostTest extends AppTest {

    /** Signs in, taps the action bar's "+" and then the popup's button. */
    private EntriesActivity tapAdd(int button) {
        // The add button belongs to the signed-in feeds, so signing in comes first. The popup is
        // the shadow application's latest one, and button is an id inside its content view: btn1
        // leads to the note, btn2 to the workout types, and btn3 to the photo prompt in these
        // tests.
        signIn("alice", "lakefront");
        EntriesActivity home = Robolectric.buildActivity(EntriesActivity.class).setup().get();
        home.findViewById(R.id.add_btn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(button).performClick();
        return home;
    }

    private JsonObject newestEntry() throws Exception {
        // Reads the entries feed straight from the API. Index 0 is taken as the newest, so the
        // feed must list its newest entry first.
        InputStream in = new URL(api.url() + "/entries.json").openStream();
        JsonObject feed = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject();
        in.close();
        return feed.getAsJsonArray("entries").get(0).getAsJsonObject();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void postANoteWithTheShareToggles() throws Exception {
        EntriesActivity home = tapAdd(R.id.btn1);
        AddNote note = start(AddNote.class, nextStarted(home));
        assertEquals("Share a note", text(note, R.id.titlebar));
        ToggleButton twitter = note.findViewById(R.id.twitter);
        ToggleButton facebook = note.findViewById(R.id.facebook);
        // The first share toggle starts off, and one tap turns it on with its toast. Two taps on
        // the second toggle leave it off, so the post must later send true for the first and false
        // for the second.
        assertFalse(twitter.isChecked());
        note.toggleTwitter(twitter);
        assertTrue(twitter.isChecked());
        assertEquals("Post to Twitter", ShadowToast.getTextOfLatestToast());
        note.toggleFacebook(facebook);
        note.toggleFacebook(facebook);
        assertEquals("Facebook OFF", ShadowToast.getTextOfLatestToast());

        // An empty editor is refused with a retry toast, and the note stays open.
        note.shareClicked(null);
        assertEquals("Try again later :(", ShadowToast.getTextOfLatestToast());
        assertFalse(note.isFinishing());

        ((EditText) note.findViewById(R.id.editor)).setText("Hill repeats tomorrow.");
        note.shareClicked(null);
        assertEquals("Note posted!", ShadowToast.getTextOfLatestToast());
        assertTrue(note.isFinishing());
        // share_on_services must mirror the toggle states at the moment of posting.
        JsonObject posted = newestEntry();
        assertEquals("Hill repeats tomorrow.", posted.get("message").getAsString());
        assertTrue(posted.getAsJsonObject("share_on_services").get("twitter").getAsBoolean());
        assertFalse(posted.getAsJsonObject("share_on_services").get("facebook").getAsBoolean());
    }

    @Test
    public void theWorkoutTypesOpenTheirForm() {
        EntriesActivity home = tapAdd(R.id.btn2);
        AddWorkout types = start(AddWorkout.class, nextStarted(home));
        assertEquals("Pick a workout", text(types, R.id.titlebar));
        ListView list = types.getListView();
        // Five workout types are listed. Position 2 must read Running and have an icon, and
        // clicking it must pass that name to WorkoutForm as activity_type.
        assertEquals(5, list.getAdapter().getCount());
        View running = list.getAdapter().getView(2, null, list);
        assertEquals("Running", ((TextView) running.findViewById(R.id.type)).getText().toString());
        assertTrue(((ImageView) running.findViewById(R.id.wicon)).getDrawable() != null);

        shadowOf(list).performItemClick(2);
        Intent form = nextStarted(types);
        assertEquals(WorkoutForm.class.getName(), form.getComponent().getClassName());
        assertEquals("Running", form.getStringExtra("activity_type"));
    }

    @Test
    public void postAWorkoutFromARoute() throws Exception {
        // Routes are kept in a static field. Clearing it makes the form load them again and show
        // the loaded-count toast awaited below.
        WorkoutForm.routes = null;
        signIn("alice", "lakefront");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkoutForm.class);
        intent.putExtra("activity_type", "Running");
        WorkoutForm form = start(WorkoutForm.class, intent);
        assertEquals("New Running", text(form, R.id.titlebar));
        AutoCompleteTextView title = form.findViewById(R.id.title);
        // The wait makes sure routes are loaded before a suggestion is picked from them.
        waitFor(() -> "2  routes loaded!".equals(ShadowToast.getTextOfLatestToast()));

        title.setText("Lakefront Loop");
        // The listener is invoked directly with position 0, so the first suggestion for the typed
        // title is chosen. That route fills the distance as 5.2 and leaves the unit toggle off,
        // meaning miles.
        title.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("5.2", text(form, R.id.distance));
        assertFalse(((ToggleButton) form.findViewById(R.id.measurement)).isChecked());
        // The good button sets how the workout felt, and it is sent as the string good.
        form.<View>findViewById(R.id.good).performClick();
        ((EditText) form.findViewById(R.id.minutes)).setText("45");
        ((Spinner) form.findViewById(R.id.date)).setSelection(1);

        ((EditText) form.findViewById(R.id.hours)).setText("an hour");
        // A non-numeric hours value blocks the post with a toast.
        form.shareClicked(null);
        assertEquals("Check your hours first?", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.hours)).setText("0");
        // With 0 hours and 45 minutes, the duration sent is 0*3600 + 45*60 = 2700 seconds.
        form.shareClicked(null);
        assertEquals("Workout posted!", ShadowToast.getTextOfLatestToast());
        JsonObject workout = newestEntry().getAsJsonObject("workout");
        assertEquals("Running", workout.get("activity_type").getAsString());
        assertEquals("Lakefront Loop", workout.get("title").getAsString());
        assertEquals(2700, workout.get("duration").getAsInt());
        assertEquals("good", workout.get("felt").getAsString());
        // Both the distance and its units come from the picked route, with no manual change.
        assertEquals(5.2, workout.getAsJsonObject("distance").get("value").getAsDouble(), 0);
        assertEquals("miles", workout.getAsJsonObject("distance").get("units").getAsString());
        // The date spinner's second entry is selected, but only the presence of completed_at is
        // checked, not its value.
        assertTrue(workout.has("completed_at"));
    }

    @Test
    public void aSwimFromAYardsRouteIsPostedInYards() throws Exception {
        WorkoutForm.routes = null;
        signIn("carol", "laps");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkoutForm.class);
        intent.putExtra("activity_type", "Swimming");
        WorkoutForm form = start(WorkoutForm.class, intent);
        AutoCompleteTextView title = form.findViewById(R.id.title);
        waitFor(() -> "1  routes loaded!".equals(ShadowToast.getTextOfLatestToast()));

        // The swim is posted with minutes only. The route's yards unit must carry through to the
        // posted distance.
        title.setText("Pool Laps");
        title.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((EditText) form.findViewById(R.id.minutes)).setText("30");
        form.shareClicked(null);
        assertEquals("Workout posted!", ShadowToast.getTextOfLatestToast());
        JsonObject distance = newestEntry().getAsJsonObject("workout").getAsJsonObject("distance");
        assertEquals("yards", distance.get("units").getAsString());
    }

    /**
     * The device's media store: its scanner registers a camera's output file and keeps the file's
     * uri; a picked image's row gives the file named by the uri's path parameter.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any method name the same way: the given path is wrapped as a file uri under
         * EXTRA_STREAM, and extras are ignored.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * MatrixCursor.addRow needs one value per column, so callers must ask for a single column.
         * If the uri has no path parameter, that value is null.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor row = new MatrixCursor(p);
            row.addRow(new Object[] {u.getQueryParameter("path")});
            return row;
        }
        /**
         * The remaining operations do nothing and report no type, uri, or rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPhotoTakenWhileTheAppWasKilledIsStillShared() {
        // Registering under MediaStore.AUTHORITY sends the app's media store calls to
        // MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        EntriesActivity home = tapAdd(R.id.btn3);
        // Item 0 of the photo prompt is the camera, which starts a capture with an output uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Uri output = nextStarted(home).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bundle state = new Bundle();
        // Saving state and then clearing the static fileUri leaves the saved bundle as the only
        // place the output uri survives.
        new Instrumentation().callActivityOnSaveInstanceState(home, state);
        EntriesActivity.fileUri = null;

        EntriesActivity again = Robolectric.buildActivity(EntriesActivity.class).setup(state).get();
        // The result carries no data intent, so the activity must take the uri from the restored
        // state.
        again.onActivityResult(EntriesActivity.TAKE_PHOTO, Activity.RESULT_OK, null);
        assertEquals(output, nextStarted(again).getParcelableExtra("imageUri"));
    }

    @Test
    public void noPlaceForAPhotoSaysSoInsteadOfStartingTheCamera() throws Exception {
        // Pointing external storage at a regular temp file instead of a directory leaves nowhere
        // to create the photo file.
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", null).toPath());
        EntriesActivity home = tapAdd(R.id.btn3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("No space for a new photo :(", ShadowToast.getTextOfLatestToast());
        // The camera intent must not be started when no file could be made.
        assertNull(nextStarted(home));
    }

    @Test
    public void aPickedPhotoThatFailedToPostCanBeSharedAgain() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        EntriesActivity home = tapAdd(R.id.btn3);
        // Item 1 picks from the gallery with ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = nextStarted(home);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The file's path rides in the uri's path parameter, which MediaScanner.query hands back
        // as the row's value.
        Uri picked = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/1?path=" + picture);
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        AddPhoto photo = start(AddPhoto.class, nextStarted(home));

        // The picked file does not exist yet, so the first share fails with a retry toast and
        // AddPhoto stays usable. Writing the image bytes to that path lets the second share
        // succeed.
        photo.shareClicked(null);
        assertEquals("Try again later :(", ShadowToast.getTextOfLatestToast());
        Files.write(picture.toPath(), api.getClass().getResourceAsStream("photos/bike.png").readAllBytes());
        photo.shareClicked(null);
        assertEquals("Photo posted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postAPhotoTakenWithTheCamera() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        EntriesActivity home = tapAdd(R.id.btn3);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(prompt).clickOnItem(0);
        Intent camera = nextStarted(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] picture = api.getClass().getResourceAsStream("photos/bike.png").readAllBytes();
        // The test plays the camera's part by writing a bundled image to the output uri's path.
        Files.write(new File(output.getPath()).toPath(), picture);

        // A direct onActivityResult call with TAKE_PHOTO must start a screen carrying the output
        // uri as imageUri. Delivering the capture result through the started intent must then
        // start AddPhoto.
        home.onActivityResult(EntriesActivity.TAKE_PHOTO, Activity.RESULT_OK, new Intent());
        assertEquals(output, nextStarted(home).getParcelableExtra("imageUri"));
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        Intent share = nextStarted(home);
        assertEquals(AddPhoto.class.getName(), share.getComponent().getClassName());
        AddPhoto photo = start(AddPhoto.class, share);
        assertTrue(((ImageView) photo.findViewById(R.id.add_photo)).getDrawable() != null);
        ((EditText) photo.findViewById(R.id.editor)).setText("Finish line");
        photo.shareClicked(null);
        assertEquals("Photo posted!", ShadowToast.getTextOfLatestToast());

        // The stored entry's first media item links to the uploaded image, and the bytes fetched
        // from that link must match the written file exactly.
        JsonObject posted = newestEntry();
        assertEquals("Finish line", posted.get("message").getAsString());
        String url = posted.getAsJsonArray("media").get(0).getAsJsonObject()
                .getAsJsonObject("content").get("url").getAsString();
        InputStream in = new URL(url).openStream();
        assertArrayEquals(picture, in.readAllBytes());
        in.close();
    }
}
