/*
 * Drives the entry lists inside the home and guest tab activities against the local server's
 * fixture feeds. The tests check row counts and content for each feed, guest rows without actions,
 * expanding and collapsing, recycled rows, entries missing comments, likes or media, posting
 * comments and likes, and opening a photo full screen. Each list is built by hand from its tab's
 * intent, with the tab activity set as its parent, because the tabs start nothing themselves;
 * waitFor then holds until the adapter has groups. Rows and child views are taken straight from
 * the expandable adapter, so each assertion reads what the adapter would draw.
 */
package com.mitaria.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.Entry;
import com.dallaro.electricMiles.data.Media;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test except the guest one signs in first, so the signed-in actions appear.
 */
public class FeedTest extends AppTest {

    /** Starts the tab's list the way its TabActivity would, and waits for its feed. */
    static EntriesList tab(Activity home, TabHost host, String tag) {
        // The parent is set before setup, so the list finds the tab activity as its parent, as it
        // would inside the real TabActivity.
        ActivityController<EntriesList> controller = Robolectric.buildActivity(EntriesList.class, tabIntent(host, tag));
        shadowOf(controller.get()).setParent(home);
        EntriesList list = controller.setup().get();
        // Returns only once the feed has at least one entry; a feed that stays empty makes the
        // test time out.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        return list;
    }

    private EntriesList signedInTab(String tag) {
        signIn("alice", "lakefront");
        EntriesActivity home = Robolectric.buildActivity(EntriesActivity.class).setup().get();
        return tab(home, home.getTabHost(), tag);
    }

    private static Entry entry(EntriesList list, int i) {
        // Each group is an Entry itself.
        return (Entry) list.getExpandableListAdapter().getGroup(i);
    }

    private static View row(EntriesList list, int i, boolean expanded) {
        // A null convertView makes the adapter build a fresh row.
        return list.getExpandableListAdapter().getGroupView(i, expanded, null, list.getExpandableListView());
    }

    @Test
    public void theFourFeeds() {
        EntriesList friends = signedInTab("you & friends");
        // The friends feed must leave out every entry by the one fixture user named in this check.
        for (int i = 0; i < friends.getExpandableListAdapter().getGroupCount(); i++) {
            assertTrue(!entry(friends, i).user.username.equals("dan"));
        }
        assertEquals(6, friends.getExpandableListAdapter().getGroupCount());

        // A second home activity, still signed in, is used for the other tabs.
        EntriesActivity home = Robolectric.buildActivity(EntriesActivity.class).setup().get();
        EntriesList popular = tab(home, home.getTabHost(), "popular");
        assertEquals("New bike day!", entry(popular, 0).message);
        assertEquals(7, tab(home, home.getTabHost(), "everyone").getExpandableListAdapter().getGroupCount());

        EntriesList nearby = tab(home, home.getTabHost(), "nearby");
        // No location has been set, so the nearby tab shows this toast and uses the default
        // coordinates.
        assertEquals("Unable to locate you. So hello, Chicago!", ShadowToast.getTextOfLatestToast());
        assertEquals("Chicago, IL", entry(nearby, 0).getLocationString());
        assertEquals("Milwaukee, WI", entry(nearby, 3).getLocationString());
    }

    @Test
    public void aGuestBrowsesWithoutActions() {
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        EntriesList everyone = tab(guest, guest.getTabHost(), "everyone");
        View row = row(everyone, 1, false);
        // A guest's row hides the like and comment controls.
        assertEquals(View.GONE, row.findViewById(R.id.addlike).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.comment).getVisibility());
    }

    @Test
    public void anExpandedEntryShowsItsCommentsAndLikes() {
        EntriesList list = signedInTab("everyone");
        View collapsed = row(list, 0, false);
        assertEquals("Alice R. ran 5.2 miles\nLakefront Loop",
                ((TextView) collapsed.findViewById(R.id.entry)).getText().toString());
        // The counts line spells out "one" and separates comments from likes with a bullet.
        assertEquals("one comment \u2022 one person likes",
                ((TextView) collapsed.findViewById(R.id.comment)).getText().toString());

        // Each click toggles group 0, so three clicks leave it expanded.
        list.entryClicked(collapsed);
        assertTrue(list.getExpandableListView().isGroupExpanded(0));
        list.entryClicked(collapsed);
        assertFalse(list.getExpandableListView().isGroupExpanded(0));
        list.entryClicked(collapsed);
        assertTrue(list.getExpandableListView().isGroupExpanded(0));
        View expanded = row(list, 0, true);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.likes).getVisibility());
        assertEquals("one person likes this", ((TextView) expanded.findViewById(R.id.likes_count)).getText().toString());
        assertEquals(1, ((ViewGroup) expanded.findViewById(R.id.likesHolder)).getChildCount());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two children: the one existing comment and the comment input row.
        assertEquals(2, adapter.getChildrenCount(0));
        View comment = adapter.getChildView(0, 0, false, null, list.getExpandableListView());
        assertEquals("Nice pace!", ((TextView) comment.findViewById(R.id.sub)).getText().toString());
        assertEquals("Bob C.", ((TextView) comment.findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void aRecycledExpandedRowShowsItsOwnEntrysLikes() {
        EntriesList list = signedInTab("everyone");
        // Passes entry 0's expanded row as the convertView for entry 1, so the likes holder must
        // be refilled with entry 1's two likes instead of keeping entry 0's one.
        View recycled = list.getExpandableListAdapter().getGroupView(1, true, row(list, 0, true), list.getExpandableListView());
        assertEquals(2, ((ViewGroup) recycled.findViewById(R.id.likesHolder)).getChildCount());
        assertEquals(View.GONE, recycled.findViewById(R.id.addlike).getVisibility());
    }

    @Test
    public void anEntryWithoutCommentsLikesOrMediaStillShows() {
        EntriesList list = signedInTab("everyone");
        Entry photo = entry(list, 1);
        // Changes the entry in place inside the adapter's data: no comments, no likes and an empty
        // media array.
        photo.comments = null;
        photo.likes = null;
        photo.media = new Media[0];
        View row = row(list, 1, false);
        // With no media the second line is empty and the media view is gone.
        assertEquals("Bob C. wrote a note\n", ((TextView) row.findViewById(R.id.entry)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.media).getVisibility());
        list.entryClicked(row);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Only the input row remains as a child, and its comment part is hidden.
        assertEquals(1, adapter.getChildrenCount(1));
        View input = adapter.getChildView(1, 0, true, null, list.getExpandableListView());
        assertEquals(View.GONE, input.findViewById(R.id.child).getVisibility());
    }

    @Test
    public void commentingShowsTheCommentUnderTheEntry() {
        EntriesList list = signedInTab("everyone");
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View input = adapter.getChildView(0, 1, true, null, list.getExpandableListView());
        View post = input.findViewById(R.id.post_comment);

        // Posting with the comment box empty fails and shows the sorry toast.
        list.postComment(post);
        assertEquals("Sorry :(", ShadowToast.getTextOfLatestToast());

        ((EditText) input.findViewById(R.id.my_comment)).setText("See you Saturday");
        list.postComment(post);
        assertEquals("Commented!", ShadowToast.getTextOfLatestToast());
        // The new comment becomes child 1, after the existing comment.
        View comment = adapter.getChildView(0, 1, false, null, list.getExpandableListView());
        assertEquals("See you Saturday", ((TextView) comment.findViewById(R.id.sub)).getText().toString());
        assertEquals("Alice R.", ((TextView) comment.findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void likingCountsTheLikeAndShowsThePhoto() {
        EntriesList list = signedInTab("everyone");
        View row = row(list, 1, false);
        // Liking entry 1, which had two likes, brings it to three.
        list.likeEntry(row.findViewById(R.id.addlike));
        assertEquals("Liked!", ShadowToast.getTextOfLatestToast());
        View expanded = row(list, 1, true);
        assertEquals("3 people like this", ((TextView) expanded.findViewById(R.id.likes_count)).getText().toString());
        assertEquals(3, ((ViewGroup) expanded.findViewById(R.id.likesHolder)).getChildCount());
    }

    @Test
    public void anEntrysPhotoOpensFullScreen() {
        EntriesList list = signedInTab("everyone");
        // A tap on a collapsed row's media starts nothing; only an expanded row's media opens the
        // viewer.
        list.zoomMedia(row(list, 1, false).findViewById(R.id.media));
        assertEquals(null, nextStarted(list));

        list.zoomMedia(row(list, 1, true).findViewById(R.id.media));
        Intent zoom = nextStarted(list);
        assertEquals(ImageViewActivity.class.getName(), zoom.getComponent().getClassName());
        // The viewer receives the media's content URL as its URL extra.
        assertEquals(entry(list, 1).getMedia().content.url, zoom.getStringExtra("URL"));
        ImageViewActivity viewer = start(ImageViewActivity.class, zoom);
        ImageView image = viewer.findViewById(R.id.image_view);
        // The image loads in the background, so the test waits for the drawable to arrive.
        waitFor(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());
    }
}
