/*
 * Wraps a JSON-over-HTTP API as a lazily built singleton that holds the signed-in user in a static
 * field and keeps the access token and the settings in the app's default shared preferences. Reads
 * go through read, which returns null on any failure; the feed, friends and routes requests wrap
 * it in Fetch tasks that give their consumer an empty fallback object instead. Posts go through
 * post on the caller's own thread and always return a Response carrying either an HTTP status or
 * error text. Every request is opened by open, which adds the stored token as a bearer header, so
 * sign-in must store the token before it reads the profile. A separate path reads an update
 * descriptor and downloads the package, sending progress messages as it goes.
 */
package com.dallaro.electricMiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.dallaro.electricMiles.data.CommentResponse;
import com.dallaro.electricMiles.data.Entry;
import com.dallaro.electricMiles.data.Feed;
import com.dallaro.electricMiles.data.Friends;
import com.dallaro.electricMiles.data.LikeResponse;
import com.dallaro.electricMiles.data.LoginResponse;
import com.dallaro.electricMiles.data.NoteResponse;
import com.dallaro.electricMiles.data.Response;
import com.dallaro.electricMiles.data.Routes;
import com.dallaro.electricMiles.data.User;
import com.dallaro.electricMiles.data.Workout;
import com.dallaro.electricMiles.data.WorkoutResponse;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The one client of the dailymile API: signs in, reads feeds, friends, routes and profiles off the
 * main thread, posts entries, comments and likes, keeps the settings and checks for self-updates.
 */
public class DailyMileClient {

    /**
     * Log tag for the warnings written by sign-in, read and post.
     */
    private static final String TAG = "ElectricMiles.DailyMileClient";

    /** The API's address; the system property dailymile.api points it elsewhere. */
    public static final String API_URL = "https://api.dailymile.com";
    /** Where the self-update descriptor lives; the system property dailymile.update points it elsewhere. */
    public static final String UPDATE_URL = "https://www.dailymile.com/android/update.json";

    /**
     * Selects the friends feed path in requestFeedType.
     */
    public static final String PRIVATE_FEED = "PRIVATE_FEED";
    public static final String NEARBY_FEED = "NEARBY_FEED";
    public static final String POPULAR_FEED = "POPULAR_FEED";
    /**
     * Matches no branch in requestFeedType, so it gets the default /entries.json path, as any
     * unknown key does.
     */
    public static final String EVERYONE_FEED = "EVERYONE_FEED";

    /**
     * Preference key of the access token; isAuthenticated checks only that this key is present.
     */
    private static final String TOKEN = "access_token";
    /**
     * The twitter and facebook keys name both the stored settings and the share_on_services
     * entries that entryBody builds.
     */
    private static final String TWITTER = "twitter";
    private static final String FACEBOOK = "facebook";
    private static final String KILOMETERS = "kilometers";
    private static final String METERS = "meters";

    // Chicago, until a location comes in
    private static double latitude = 41.8781;
    private static double longitude = -87.6298;
    /**
     * Stays true until setLocation is first called; until then, nearby requests use the default
     * coordinates above.
     */
    private static boolean lost = true;

    /**
     * requestUpdate fills these from the descriptor, and getUpdateURL and getUpdateSize read them;
     * they are static, so they outlive the task.
     */
    private static String updateURL;
    private static int updateSize;
    /**
     * Holds the text of the last download failure; each requestDownload clears it, and it is set
     * only when the copy throws an IOException.
     */
    private static String error;

    /**
     * The singleton, built on the first getClient call.
     */
    private static DailyMileClient client;
    /**
     * One shared Gson instance does every parse and serialization in this class.
     */
    private static final Gson gson = new Gson();

    /** The signed-in user, or User.guest while signed out. */
    public static User me = User.guest;

    /**
     * Runs on the main thread when the sign-in task ends; the flag is true only if both the token
     * and the profile were obtained.
     */
    public interface LoginConsumer {
        void didLogin(boolean authenticated);
    }

    public interface FeedConsumer {
        void setFeed(Feed feed);
    }

    public interface FriendsConsumer {
        void setFriends(Friends friends);
    }

    public interface RoutesConsumer {
        void setRoutes(Routes routes);
    }

    public interface UserConsumer {
        void setUser(User user);
    }

    public interface UpdateConsumer {
        void updateAvailable(boolean available);
    }

    /**
     * getHandler is called from the background thread for each chunk, so its handler receives
     * messages from another thread; didDownload runs on the main thread at the end.
     */
    public interface DownloadConsumer {
        void didDownload(boolean downloaded);

        Handler getHandler();
    }

    /**
     * Restores the saved user from preferences when a token is stored, so a restart keeps the
     * session; otherwise me stays the guest.
     */
    private DailyMileClient() {
        if (isAuthenticated()) {
            me = User.fromPreferences(getPreferences());
        }
    }

    /**
     * Synchronized so that two threads making the first call at the same moment cannot build two
     * clients.
     */
    public static synchronized DailyMileClient getClient() {
        if (client == null) {
            client = new DailyMileClient();
        }
        return client;
    }

    /**
     * Looked up again on every call; everything this class persists lives in these default
     * preferences.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
    }

    // session

    public void requestLogin(final LoginConsumer consumer, final String username, final String password) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... none) {
                // Password grant: post sends these fields as a JSON body, with the username and
                // password exactly as given.
                Map<String, Object> body = new HashMap<String, Object>();
                body.put("grant_type", "password");
                body.put("username", username);
                body.put("password", password);
                LoginResponse login = post("/oauth/token", body, LoginResponse.class);
                // If either check fails, sign-in is refused before anything is stored.
                if (!login.isValid() || !login.didSucceed()) {
                    Log.w(TAG, "sign-in refused: " + login.error);
                    return false;
                }
                // The token must be committed before the profile read, because open takes the
                // Authorization header from preferences.
                getPreferences().edit().putString(TOKEN, login.access_token).commit();
                User user = read(apiUrl() + "/people/me.json", User.class);
                // A token that cannot fetch the profile is dropped through logout, which also
                // resets me to the guest.
                if (user == null) {
                    logout();
                    return false;
                }
                // Saved so the constructor can restore this user on the next start.
                user.saveToPreferences(getPreferences());
                me = user;
                return true;
            }

            @Override
            protected void onPostExecute(Boolean authenticated) {
                consumer.didLogin(authenticated);
            }
        }.execute();
    }

    /**
     * Checks only that a token is stored, not that the server still accepts it.
     */
    public boolean isAuthenticated() {
        return getPreferences().getString(TOKEN, null) != null;
    }

    public User getMe() {
        return me;
    }

    public User getCurrentUser() {
        return me;
    }

    public void logout() {
        // Removes the token and these profile keys; the twitter, facebook, kilometers and meters
        // settings are kept.
        getPreferences().edit().remove(TOKEN).remove("username").remove("display_name")
                .remove("location").remove("goal").remove("url").remove("photo_url").commit();
        me = User.guest;
    }

    // reading

    public static void setLocation(double lat, double lon) {
        // Static, so a location can be set before the client exists; the next nearby request uses
        // it.
        latitude = lat;
        longitude = lon;
        lost = false;
    }

    public static boolean isLost() {
        return lost;
    }

    public void requestFeedType(String feedType, FeedConsumer consumer) {
        // A null or unknown key gets the public path. Example: NEARBY_FEED at the default location
        // gives /entries/nearby/41.8781,-87.6298.json, with the doubles printed by string
        // concatenation.
        String path = "/entries.json";
        if (PRIVATE_FEED.equals(feedType)) {
            path = "/entries/friends.json";
        } else if (NEARBY_FEED.equals(feedType)) {
            path = "/entries/nearby/" + latitude + "," + longitude + ".json";
        } else if (POPULAR_FEED.equals(feedType)) {
            path = "/entries/popular.json";
        }
        requestFeed(path, consumer);
    }

    public void requestEntriesForUsername(String username, FeedConsumer consumer) {
        // The username goes into the path as given, without encoding.
        requestFeed("/people/" + username + "/entries.json", consumer);
    }

    private void requestFeed(String path, final FeedConsumer consumer) {
        // On a failed read the consumer gets this empty Feed, never null.
        new Fetch<Feed>(path, Feed.class, new Feed()) {
            @Override
            protected void onPostExecute(Feed feed) {
                consumer.setFeed(feed);
            }
        }.execute();
    }

    public void requestFriendsForUsername(String username, final FriendsConsumer consumer) {
        new Fetch<Friends>("/people/" + username + "/friends.json", Friends.class, new Friends()) {
            @Override
            protected void onPostExecute(Friends friends) {
                consumer.setFriends(friends);
            }
        }.execute();
    }

    public void requestRoutes(final RoutesConsumer consumer) {
        new Fetch<Routes>("/people/me/routes.json", Routes.class, new Routes()) {
            @Override
            protected void onPostExecute(Routes routes) {
                consumer.setRoutes(routes);
            }
        }.execute();
    }

    /** Blocks, so it is called from a background task; a user it can't read comes back bare. */
    public User getUser(String username) {
        // A blocking read that uses the same failure rule as read: any error gives null.
        User user = read(apiUrl() + "/people/" + username + ".json", User.class);
        if (user == null) {
            user = new User();
            user.username = username;
        }
        return user;
    }

    /** Names the athlete after the workout type most frequent among the user's entries. */
    public String getAthleteType(User user) {
        Feed feed = read(apiUrl() + "/people/" + user.username + "/entries.json", Feed.class);
        Map<String, Integer> counts = new HashMap<String, Integer>();
        String most = "";
        int mostCount = 0;
        // A failed read or a missing entries list leaves most empty, so the answer is "an
        // athlete".
        if (feed != null && feed.getEntries() != null) {
            for (Entry entry : feed.getEntries()) {
                if (entry.isWorkout() && entry.workout.hasActivityType()) {
                    // Lowercased before counting, so "Running" and "running" share one count.
                    String type = entry.workout.getActivityType().toLowerCase();
                    int count = counts.containsKey(type) ? counts.get(type) + 1 : 1;
                    counts.put(type, count);
                    // Strictly greater, so on a tie the type that reached the count first keeps
                    // the lead. Example: running, cycling, cycling, running makes cycling lead at
                    // 2, and running only ties it at 2, so cycling wins.
                    if (count > mostCount) {
                        most = type;
                        mostCount = count;
                    }
                }
            }
        }
        if (most.equals("running")) return "a runner";
        if (most.equals("cycling")) return "a cyclist";
        if (most.equals("swimming")) return "a swimmer";
        if (most.equals("walking")) return "a walker";
        return "an athlete";
    }

    // posting, on the calling thread

    public NoteResponse postNote(String message) {
        // Blocks on the network on the caller's thread; disableStrictMode lets the main thread do
        // this.
        return post("/entries.json", entryBody(message), NoteResponse.class);
    }

    public WorkoutResponse postWorkout(Workout workout) {
        Map<String, Object> body = entryBody(workout.message);
        // Gson serializes the workout object next to the message and the share flags.
        body.put("workout", workout);
        return post("/entries.json", body, WorkoutResponse.class);
    }

    /** Uploads the image file that uri names (a file: uri or a plain path) with the message. */
    public Response postPhoto(String message, Uri uri) {
        Map<String, Object> body = entryBody(message);
        try {
            // Only the uri's path part is used, as a plain file path.
            File file = new File(uri.getPath());
            // The whole file is read into memory and sent in one JSON body, base64 encoded without
            // line breaks.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            Map<String, String> media = new HashMap<String, String>();
            media.put("type", "image");
            media.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            body.put("media", media);
        } catch (IOException e) {
            Response failed = new Response();
            failed.error = e.toString();
            return failed;
        }
        return post("/entries.json", body, NoteResponse.class);
    }

    public boolean postComment(Entry entry, String comment) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("body", comment);
        // Only a valid reply adds the comment to the caller's Entry, so the local copy changes
        // only when the server accepted it.
        CommentResponse reply = post("/entries/" + entry.id + "/comments.json", body, CommentResponse.class);
        if (reply.isValid()) {
            entry.addComment(reply.getComment());
        }
        return reply.isValid();
    }

    public boolean postLike(Entry entry) {
        // The body is an empty JSON object; the token in the header identifies who likes the
        // entry.
        LikeResponse reply = post("/entries/" + entry.id + "/likes.json", new HashMap<String, Object>(), LikeResponse.class);
        if (reply.isValid()) {
            entry.addLike(reply.getLike());
        }
        return reply.isValid();
    }

    private Map<String, Object> entryBody(String message) {
        // Every entry post has this shape: the message plus a map of the services to share on,
        // read from the settings at call time.
        Map<String, Object> body = new HashMap<String, Object>();
        Map<String, Boolean> share = new HashMap<String, Boolean>();
        share.put(TWITTER, useTwitter());
        share.put(FACEBOOK, useFacebook());
        body.put("message", message);
        body.put("share_on_services", share);
        return body;
    }

    // settings

    public boolean useTwitter() {
        return getPreferences().getBoolean(TWITTER, false);
    }

    public boolean toggleTwitter() {
        return toggle(TWITTER);
    }

    public boolean useFacebook() {
        return getPreferences().getBoolean(FACEBOOK, false);
    }

    public boolean toggleFacebook() {
        return toggle(FACEBOOK);
    }

    public boolean useKilometers() {
        return getPreferences().getBoolean(KILOMETERS, false);
    }

    public boolean toggleKilometers() {
        return toggle(KILOMETERS);
    }

    public boolean useMeters() {
        return getPreferences().getBoolean(METERS, false);
    }

    public boolean toggleMeters() {
        return toggle(METERS);
    }

    public static boolean useMetric() {
        return getClient().useKilometers();
    }

    private boolean toggle(String key) {
        // A missing value counts as false, so the first toggle on a fresh install stores and
        // returns true; commit writes synchronously.
        boolean value = !getPreferences().getBoolean(key, false);
        getPreferences().edit().putBoolean(key, value).commit();
        return value;
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) Application.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // False when no network is active.
        return network != null && network.isConnected();
    }

    /** Lets the posts, which run on the calling thread, use the network from the main thread. */
    public static void disableStrictMode() {
        // setThreadPolicy affects only the calling thread, so this must run on the thread that
        // will post.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    // self-update

    private static class Release {
        /**
         * Gson fills these fields by name from the update descriptor's JSON.
         */
        int versionCode;
        String url;
        int size;
    }

    public void requestUpdate(final UpdateConsumer consumer) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... none) {
                Release release = read(System.getProperty("dailymile.update", UPDATE_URL), Release.class);
                // An unreadable descriptor, or a stored last_update of SKIPPED, reports no update.
                if (release == null || "SKIPPED".equals(getPreferences().getString("last_update", null))) {
                    return false;
                }
                try {
                    Context context = Application.getAppContext();
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    // These are stored before the version comparison, so getUpdateURL and
                    // getUpdateSize reflect the last descriptor read, whatever the answer.
                    updateURL = release.url;
                    updateSize = release.size;
                    // An update is available only when the descriptor's versionCode is above the
                    // installed package's.
                    return release.versionCode > installed;
                } catch (Exception e) {
                    // Any failure while looking up the package info reports no update.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean available) {
                consumer.updateAvailable(available);
            }
        }.execute();
    }

    public static String getUpdateURL() {
        return updateURL;
    }

    public static int getUpdateSize() {
        return updateSize;
    }

    public static boolean hasError() {
        return error != null;
    }

    public static String getError() {
        return error;
    }

    /** Writes url to file off the main thread; each chunk sends the bytes so far as a message's arg1. */
    public void requestDownload(final DownloadConsumer consumer, final String url, final File file) {
        // Cleared before the task starts, so hasError reflects only this download.
        error = null;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... none) {
                try {
                    // Opens the url directly, without the Authorization header that open adds.
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int total = 0;
                        // Each chunk sends a new message whose arg1 is the running byte total.
                        // Example: a 20000-byte file read in full 8192-byte buffers sends 8192,
                        // 16384 and then 20000.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            total += n;
                            Message progress = consumer.getHandler().obtainMessage();
                            progress.arg1 = total;
                            progress.sendToTarget();
                        }
                    } finally {
                        // Both streams are closed whether the copy finishes or throws.
                        out.close();
                        in.close();
                    }
                    return true;
                } catch (IOException e) {
                    // Keeps the message text for getError; the consumer then gets false.
                    error = "Update failed: " + e.getMessage();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean downloaded) {
                consumer.didDownload(downloaded);
            }
        }.execute();
    }

    // HTTP

    private static String apiUrl() {
        // Read on every call, so setting the property redirects later requests without rebuilding
        // the client.
        return System.getProperty("dailymile.api", API_URL);
    }

    /** Reads the API's path off the main thread; a failure hands on the fallback. */
    private abstract class Fetch<T> extends AsyncTask<Void, Void, T> {
        final String url;
        final Class<T> type;
        final T fallback;

        Fetch(String path, Class<T> type, T fallback) {
            // The address is fixed when the task is built, so a later change of the property does
            // not affect this task.
            this.url = apiUrl() + path;
            this.type = type;
            this.fallback = fallback;
        }

        @Override
        protected T doInBackground(Void... none) {
            T reply = read(url, type);
            // Swaps a failed read's null for the fallback, so onPostExecute never receives null.
            return (reply != null) ? reply : fallback;
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String token = getPreferences().getString(TOKEN, null);
        // With no stored token the request goes out without authorization.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /** The parsed reply, or null when the call fails. */
    private <T> T read(String url, Class<T> type) {
        try {
            HttpURLConnection connection = open(url);
            // Any status outside 200 to 299 gives null. Example: 404 / 100 is 4, so it is
            // rejected.
            if (connection.getResponseCode() / 100 != 2) {
                Log.w(TAG, url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                // A malformed body makes Gson throw, and the catch below turns that into null.
                return gson.fromJson(in, type);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "reading " + url + " failed: " + e);
            return null;
        }
    }

    /** Posts body as JSON; the reply carries the HTTP status, or the failure's text. */
    private <T extends Response> T post(String path, Object body, Class<T> type) {
        T reply = null;
        try {
            HttpURLConnection connection = open(apiUrl() + path);
            // setDoOutput(true) makes HttpURLConnection send a POST instead of a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            Writer out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            gson.toJson(body, out);
            out.close();
            // getResponseCode sends the request and reads the status line.
            int status = connection.getResponseCode();
            // A status of 400 or above reads the error stream, so a JSON error body from the
            // server still parses into the reply; that stream can be null when the server sent no
            // body.
            InputStream stream = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
            if (stream != null) {
                InputStreamReader in = new InputStreamReader(stream, "UTF-8");
                reply = gson.fromJson(in, type);
                in.close();
            }
            if (reply == null) {
                // An empty body becomes a fresh instance, so the caller still gets an object
                // carrying the status; this needs a no-argument constructor.
                reply = type.newInstance();
            }
            // Set after parsing, so a field in the body cannot override the real status.
            reply.statusCode = status;
        } catch (Exception e) {
            Log.w(TAG, "posting " + path + " failed: " + e);
            try {
                // A network or parse failure still returns an instance, with error set and
                // statusCode left at its default.
                reply = type.newInstance();
            } catch (Exception impossible) {
                // Reached only if the reply type cannot be instantiated, in which case there is no
                // object to return.
                throw new IllegalStateException(impossible);
            }
            reply.error = e.toString();
        }
        return reply;
    }
}
