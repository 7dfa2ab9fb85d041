package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics service, which is not served from a public registry: it only
 * logs the calls the app makes and sends nothing.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() { }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.d(TAG, "event " + event);
    }
}
