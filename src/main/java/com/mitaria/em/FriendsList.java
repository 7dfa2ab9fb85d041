/*
 * Shows a friends list in a list activity. The data comes from the client request for the username
 * in the USERNAME extra, or else from a JSON asset named by the FILE extra. Both paths end in
 * setFriends, which hands the array to the adapter and refreshes the list. Tapping a row, or a
 * view tagged with a User, opens ProfileActivity with that user's bundle. An analytics session
 * runs from onStart to onStop.
 */
package com.mitaria.em;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.Friends;
import com.dallaro.electricMiles.data.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FriendsList extends ListActivity implements DailyMileClient.FriendsConsumer {

    private static final String TAG = "ElectricMiles.FriendsList";
    private static final boolean DEBUG = false;

    private FriendsAdapter friendsAdapter;

    public static final String USERNAME = "USERNAME";
    public static final String FILE = "FILE";
    /**
     * This is the same array the adapter sorts in place, so an index into it matches the list
     * position.
     */
    User[] friendsArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        friendsAdapter = new FriendsAdapter(this);
        setListAdapter(friendsAdapter);

        getListView().setTextFilterEnabled(true);
        getListView().setCacheColorHint(getResources().getColor(R.color.app_bkg));

        Intent intent = getIntent();
        // USERNAME takes precedence over FILE; with neither extra, the list stays empty.
        String username = intent.getStringExtra(USERNAME);
        if (username != null) {
            DailyMileClient client = DailyMileClient.getClient();
            // Registers this activity as the FriendsConsumer for the result.
            client.requestFriendsForUsername(username, this);
        } else {
            String file = intent.getStringExtra(FILE);
            if (file != null) {
                setData(file);
            }
        }
    }

    /**
     * Parses an asset file with Gson. If the file cannot be opened, the error is printed and
     * nothing changes. The reader is closed in finally even when parsing throws, and a parse
     * exception still propagates.
     */
    public void setData(String file) {
        Gson gson = new GsonBuilder().create();
        AssetManager am = getAssets();
        Reader r = null; 
        try {
            InputStream is = am.open(file);
            r = new InputStreamReader(is);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Friends friends;
        try {
            friends = gson.fromJson(r, Friends.class);
        } finally {
            try {
                r.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setFriends(friends);
    }

    /**
     * A null result is logged and the current list is left untouched. Otherwise the array must be
     * a User[] for the cast.
     */
    public void setFriends(Friends friends) {
        Object[] results = friends.getFriends();
        if (results != null) {
            friendsArray = (User[]) results;
            friendsAdapter.setFriends(friendsArray);
            friendsAdapter.notifyDataSetChanged();
        } else {
            Log.e(TAG, "null entries!");
        }
    }

    /**
     * Does nothing when the clicked view carries no User tag.
     */
    public void showUserProfile(View view) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        User user = (User) view.getTag();
        if (user != null) {
            Bundle extras = user.asBundle();
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "onItemSelected");

        Intent intent = new Intent(this, ProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Indexes friendsArray directly, which works because the adapter sorted this same array.
        User user = friendsArray[position];
        if (user != null) {
            Bundle extras = user.asBundle();
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session lasts while the activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
