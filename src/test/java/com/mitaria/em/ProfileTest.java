/*
 * Tests the profile screen and what opens from it. myProfile signs in and reaches ProfileActivity
 * through the feeds' contextual button, and the tab tests start each tab's activity from the
 * intent its tab host holds. webTab fetches a web tab's page through the API so its text can be
 * checked. monthTotal pulls the mileage figure out of such a page, which shows a workout posted
 * between two reads. Other tests cover the camera uri surviving recreation, the friends list's
 * order and click, and opening another user's profile and zoomed photo from a feed row.
 */
package com.mitaria.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.Distance;
import com.dallaro.electricMiles.data.Workout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileTest extends AppTest {

    private ProfileActivity myProfile() {
        signIn("alice", "lakefront");
        EntriesActivity home = Robolectric.buildActivity(EntriesActivity.class).setup().get();
        // The contextual button on the signed-in feeds opens the signed-in user's own profile.
        home.findViewById(R.id.contextual_btn).performClick();
        Intent intent = nextStarted(home);
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return start(ProfileActivity.class, intent);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aProfileShowsTheUserAndTheirAthleteType() {
        ProfileActivity profile = myProfile();
        assertEquals("Alice R.", text(profile, R.id.profile_name));
        assertEquals("Chicago, IL", text(profile, R.id.profile_location));
        assertEquals("A marathon under four hours", text(profile, R.id.profile_goal));
        // The athlete type arrives later than the other fields, so the test waits for it.
        waitFor(() -> text(profile, R.id.profile_desc).equals("a runner"));
    }

    @Test
    public void theProfileTabs() {
        ProfileActivity profile = myProfile();

        // The entries tab's intent names the profile's user under USERNAME. Its list shows three
        // groups, and their rows hide the photo view.
        Intent entries = tabIntent(profile.getTabHost(), "entries");
        EntriesList list = FeedTest.tab(profile, profile.getTabHost(), "entries");
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list.getExpandableListView());
        assertEquals(View.GONE, row.findViewById(R.id.photo).getVisibility());
        assertEquals("alice", entries.getStringExtra("USERNAME"));

        FriendsList friends = start(FriendsList.class, tabIntent(profile.getTabHost(), "friends"));
        // The friends list fills in later, so the test waits for its count.
        waitFor(() -> friends.getListAdapter().getCount() == 2);
    }

    /** Opens a web tab, fetches the page it loads and sees "Loading..." give way once it has loaded. */
    private String webTab(ProfileActivity profile, String tab, String path) throws Exception {
        DailyMileWebView web = start(DailyMileWebView.class, tabIntent(profile.getTabHost(), tab));
        WebView view = web.findViewById(R.id.dailymile_view);
        ShadowWebView shadow = shadowOf(view);
        String url = shadow.getLastLoadedUrl();
        // A web tab loads the mobile page under the user's people path on the API.
        assertEquals(api.url() + "/people/alice/" + path + ".mobile", url);
        ViewAnimator loading = web.findViewById(R.id.load_animator);
        // Child 0 shows while the page loads. Finishing the page through the web client must
        // switch to child 1.
        assertEquals(0, loading.getDisplayedChild());
        shadow.getWebViewClient().onPageFinished(view, url);
        assertEquals(1, loading.getDisplayedChild());
        InputStream in = new URL(url).openStream();
        String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        return page;
    }

    private static double monthTotal(String page) {
        // Takes the first total on the page. A page without one fails the assertion instead of
        // returning zero.
        Matcher total = Pattern.compile("Total: ([0-9.]+) miles").matcher(page);
        assertTrue(total.find());
        return Double.parseDouble(total.group(1));
    }

    @Test
    public void theStatsAndMileageTabsShowTheUsersOwnFigures() throws Exception {
        ProfileActivity profile = myProfile();
        // The total is read before posting, so the check holds whatever the starting mileage is.
        // Posting 1.7 miles must raise it by that much within 0.001; for example, 10.0 becomes
        // 11.7.
        double month = monthTotal(webTab(profile, "mileage", "training/month"));
        Workout run = new Workout();
        run.setActivityType(Workout.RUNNING);
        run.setDistance(new Distance(1.7, "miles"));
        run.setDuration(900);
        assertTrue(DailyMileClient.getClient().postWorkout(run).isValid());

        assertTrue(webTab(profile, "stats", "stats").contains("<li>Running: 3 workouts, 10.00 miles, 1:30:00</li>"));
        assertEquals(month + 1.7, monthTotal(webTab(profile, "mileage", "training/month")), 0.001);
    }

    @Test
    public void aPhotoTakenWhileTheProfileWasRecreatedIsStillShared() {
        Robolectric.setupContentProvider(PostTest.MediaScanner.class, MediaStore.AUTHORITY);
        ProfileActivity profile = myProfile();
        profile.findViewById(R.id.add_btn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Uri output = nextStarted(profile).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(profile, state);
        // Clearing the static uri after saving state leaves the bundle as the only source.
        // Rebuilding with the original intent keeps the same profile.
        ProfileActivity.fileUri = null;

        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, profile.getIntent()).setup(state).get();
        // The request code is EntriesActivity.TAKE_PHOTO, so the profile must answer that same
        // code.
        again.onActivityResult(EntriesActivity.TAKE_PHOTO, Activity.RESULT_OK, new Intent());
        assertEquals(output, nextStarted(again).getParcelableExtra("imageUri"));
    }

    @Test
    public void theFriendsListIsSortedAndOpensAFriend() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsList.class);
        // The user opened here has two friends. Rows must come in sorted name order, and each name
        // is followed by a newline.
        intent.putExtra(FriendsList.USERNAME, "carol");
        FriendsList friends = start(FriendsList.class, intent);
        ListAdapter adapter = friends.getListAdapter();
        waitFor(() -> adapter.getCount() == 2);
        View first = adapter.getView(0, null, friends.getListView());
        assertEquals("Alice R.\n", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("Dan W.\n", ((TextView) adapter.getView(1, null, friends.getListView())
                .findViewById(R.id.name)).getText().toString());

        // Clicking position 1 must open that friend's profile, passing the friend's username as
        // the username extra.
        shadowOf(friends.getListView()).performItemClick(1);
        Intent profile = nextStarted(friends);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("dan", profile.getStringExtra("username"));
    }

    @Test
    public void aFeedRowsPhotoOpensThatProfileAndItsPhotoZooms() {
        signIn("alice", "lakefront");
        EntriesActivity home = Robolectric.buildActivity(EntriesActivity.class).setup().get();
        EntriesList list = FeedTest.tab(home, home.getTabHost(), "everyone");
        // Group 1 of the everyone feed belongs to another user, and tapping its photo must open
        // that user's profile.
        View row = list.getExpandableListAdapter().getGroupView(1, false, null, list.getExpandableListView());
        list.showUserProfile(row.findViewById(R.id.photo));
        ProfileActivity profile = start(ProfileActivity.class, nextStarted(list));
        assertEquals("Bob C.", text(profile, R.id.profile_name));
        waitFor(() -> text(profile, R.id.profile_desc).equals("a cyclist"));

        // zoomProfile passes the user's image URL on the API to ImageViewActivity. The test then
        // waits until the viewer has loaded a drawable.
        profile.zoomProfile(profile.findViewById(R.id.profile_photo));
        Intent zoom = nextStarted(profile);
        assertEquals(ImageViewActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(api.url() + "/images/users/bob.jpg", zoom.getStringExtra("URL"));
        ImageViewActivity viewer = start(ImageViewActivity.class, zoom);
        ImageView image = viewer.findViewById(R.id.image_view);
        waitFor(() -> image.getDrawable() != null);
    }
}
