/*
 * Lists users sorted by display name, one row per user with name, location and photo. setFriends
 * sorts the given array in place and keeps a reference to it. getView binds rows and reuses
 * inflated rows through a ViewHolder kept in each view's tag.
 */
package com.mitaria.em;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaria.em.widgets.TypeSetter;
import com.example.android.imagedownloader.ImageDownloader;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.User;

import java.util.Arrays;
import java.util.Comparator;

public class FriendsAdapter extends BaseAdapter {
    public static final String TAG = "ElectricMiles.FriendsAdapter";
    public static final boolean DEBUG = false;

    TypeSetter ts;
    LayoutInflater inflater;
    int nameColor;

    private Object[] friends;
    /**
     * Static, so one downloader is shared by every FriendsAdapter instance.
     */
    private static final ImageDownloader imageDownloader = new ImageDownloader();

    public FriendsAdapter(Context context) {
        ts = new TypeSetter(context);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nameColor = context.getResources().getColor(R.color.display_name);
    }

    /**
     * Sorts the caller's array in place, so it is reordered too; FriendsList relies on this to map
     * list positions to its own array. The array must be a User[] at runtime or the cast throws.
     * String.compareTo is case-sensitive, so "Zoe" sorts before "adam", and a null display_name
     * throws. The caller must call notifyDataSetChanged.
     */
    public void setFriends(Object[] users) {
        Comparator<User> alphabeticalUser = new Comparator<User>() {
            public int compare(User u1, User u2) {
                String first = u1.display_name;
                String second = u2.display_name;
                return first.compareTo(second);
            }
        };
        Arrays.sort((User[]) users, alphabeticalUser);
        this.friends = users;
    }

    public int getCount() {
        return friends == null ? 0 : friends.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView name;
        TextView location;
        ImageView photo;
    }

    /**
     * Clearing a recycled photo keeps the previous user's image from showing while the new one
     * downloads. A null friend is logged and the row keeps its old text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder vh;
        if (convertView == null) {
            view = inflater.inflate(R.layout.friend, null);
            vh = new ViewHolder();
            vh.name = (TextView) view.findViewById(R.id.name);
            vh.location = (TextView) view.findViewById(R.id.location);
            vh.photo = (ImageView) view.findViewById(R.id.friend_photo);
            view.setTag(vh);

        } else {
            vh = (ViewHolder) view.getTag();
            vh.photo.setImageBitmap(null);
        }
        User friend = (User) friends[position];
        if (friend == null) {
            Log.e(TAG, "mising friend!");
            return view;
        }
        vh.name.setText(friend.display_name + "\n", TextView.BufferType.SPANNABLE);
        vh.name.setTypeface(ts.myFont());
        vh.location.setText(friend.location);
        imageDownloader.download(friend.getPhotoURL(), vh.photo);
        // The tag holds the User, which FriendsList.showUserProfile reads from a clicked view.
        vh.photo.setTag(friend);
        return view;
    }

}
