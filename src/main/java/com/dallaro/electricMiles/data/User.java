/*
 * Profile data for a person, moved between the object, an Android Bundle and SharedPreferences
 * under the same six keys. A static guest profile supplies ready-made values for someone not
 * signed in. fromBundle replaces missing values with placeholders, while fromPreferences falls
 * back to the third sample account. Photo addresses are derived from photo_url by swapping its
 * file suffix, and equality compares usernames only.
 */
package com.dallaro.electricMiles.data;

import android.content.SharedPreferences;
import android.os.Bundle;

public class User {

    public String username;
    public String display_name;
    /**
     * The only field with a default, and it is not written to bundles or preferences, so it always
     * comes back as this value after a round trip.
     */
    public String description = "an athlete";
    public String goal;
    public String location;
    public String timezone;
    public String url;
    /**
     * Profile-size photo address, computed from photo_url on the first getPhotoURL call and kept
     * from then on.
     */
    private String avatarURL;
    private String photo_url;
    
    /**
     * A single shared instance that the static block fills when the class loads; callers that
     * change it change it for everyone.
     */
    public static User guest = new User();
    static {
        guest.display_name = "Guest";
        guest.username = "";
        guest.location = "Anywhere";
        guest.goal = "Explore dailymile";
        guest.url = "http://www.dailymile.com/404.htm";
        guest.photo_url = "http://www.dailymile.com/images/defaults/user_avatar.jpg"; 
    }
    
    
    /**
     * Writes six fields only; description, timezone and the cached avatar address are left out, so
     * fromBundle rebuilds a user with the default description and no timezone.
     */
    public Bundle asBundle() {
        Bundle b = new Bundle();
        b.putString("display_name", this.display_name);
        b.putString("username", this.username);
        b.putString("location", this.location);
        b.putString("goal", this.goal);
        b.putString("url", this.url);
        b.putString("photo_url", this.photo_url);
        return b;
    }
    
    /**
     * Any missing key gets a placeholder: (deleted) for the display name, empty text for username,
     * location and goal, and fixed default page and avatar addresses, so the returned user has no
     * null among these six fields.
     */
    public static User fromBundle(Bundle b) {
        User u = new User();
        u.display_name = b.getString("display_name");
        u.display_name = (u.display_name == null) ? "(deleted)" : u.display_name;
        u.username = b.getString("username");
        u.username = (u.username == null) ? "" : u.username;
        u.location = b.getString("location");
        u.location = (u.location == null) ? "" : u.location;
        u.goal = b.getString("goal");
        u.goal = (u.goal == null) ? "" : u.goal;
        u.url = b.getString("url");
        u.url = (u.url == null) ? "http://www.dailymile.com/404.htm" : u.url;
        u.photo_url = b.getString("photo_url");
        u.photo_url = (u.photo_url == null) ? "http://www.dailymile.com/images/defaults/user_avatar.jpg" : u.photo_url;
        return u;
    }
    

    
    public String toDebugString() {
        return display_name 
                + "\n" + "username  : " + username 
                + "\n" + "location  : " + location
                + "\n" + "goal      : " + goal
                + "\n" + "url       : " + url
                + "\n" + "photo_url : " + photo_url;
    }

    public String toString() {
        return display_name;
    }

    /**
     * Requires photo_url to be set. On the first call it replaces _avatar.jpg with _profile.jpg,
     * so x_avatar.jpg becomes x_profile.jpg, and it caches the result. An address without that
     * suffix, such as the first sample user's, comes back unchanged.
     */
    public String getPhotoURL() {
        if (avatarURL == null) {
            avatarURL = photo_url.replace("_avatar.jpg", "_profile.jpg");
        }
        return avatarURL;
    }

    /**
     * Not cached: each call removes the _avatar part again, so x_avatar.jpg becomes x.jpg.
     */
    public String getOriginalPhotoURL() {
        return photo_url.replace("_avatar.jpg", ".jpg");
    }

    /**
     * Uses the same six keys as asBundle; commit writes synchronously and blocks until the
     * preferences are stored.
     */
    public void saveToPreferences(SharedPreferences prefs) {
        // save user to settings preferences
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("username", this.username);
        editor.putString("display_name", this.display_name);
        editor.putString("location", this.location);
        editor.putString("goal", this.goal);
        editor.putString("url", this.url);
        editor.putString("photo_url", this.photo_url);
        editor.commit();
    }
    
    /**
     * Each missing key falls back to the third sample user's values, or to empty text for location
     * and goal. A null prefs gives a user whose fields are all null except description.
     */
    public static User fromPreferences(SharedPreferences prefs) {
        // load user from settings preferences
        
        User u = new User();
        if (prefs != null) {
        u.username = prefs.getString("username", "sampleuser3");
        u.display_name = prefs.getString("display_name", "Pat E.");
        u.url = prefs.getString("url", "http://www.people.example/people/sampleuser3");
        u.photo_url = prefs.getString("photo_url", "http://images.example/pictures/users/1003/1000000003_avatar.jpg");
        u.location = prefs.getString("location", "");
        u.goal = prefs.getString("goal", "");
        }
        return u;
    }
        
    /**
     * Compares usernames only, so two users with different display names but the same username are
     * equal. The other user's username must be non-null, and anything that is not a User gives
     * false.
     */
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof User) {
            User u = (User) o;
            isEqual = u.username.equals(this.username);
        } 
        return isEqual;
    }

    /**
     * Each call builds four new users whose order matches the indexes Entry.getSamples uses to
     * pair users with workouts.
     */
    public static User[] getSamples() {
        int i = 0;
        User[] users = new User[4];
        
        users[i] = new User();
        users[i].display_name = "Alex B.";
        users[i].location = "Chicago, IL";
        users[i].username = "sampleuser1";
        users[i].url = "http://www.people.example/people/sampleuser1";
        users[i].photo_url = "http://images.example/pictures/users/1001/1000000001_profile.jpg";
        users[i].goal = "There is no charge for Awesomeness.";
        
        users[++i] = new User();
        users[i].username = "sampleuser2";
        users[i].display_name = "Chris D.";
        users[i].photo_url = "http://images.example/pictures/users/1002/1000000002_avatar.jpg";
        users[i].url = "http://www.people.example/people/sampleuser2";
        users[i].location = "Gurnee, IL";
        users[i].goal = "Electric Miles, a dailymile app for iPhone and Droid.";
        
        users[++i] = new User();
        users[i].username = "sampleuser3";
        users[i].display_name = "Pat E.";
        users[i].photo_url = "http://images.example/pictures/users/1003/1000000003_avatar.jpg";
        users[i].url = "http://www.people.example/people/sampleuser3";
        users[i].location = "Gurnee, IL";
        users[i].goal = "SQUIRREL!";

        users[++i] = new User();
        users[i].username = "sampleuser4";
        users[i].display_name = "Sam F.";
        users[i].photo_url = "http://images.example/pictures/users/1004/1000000004_avatar.jpg";
        users[i].url = "http://www.people.example/people/sampleuser4";
        users[i].location = "Gurnee, IL";
        users[i].goal = "To be the best I can be.";

        return users;
    }

}
