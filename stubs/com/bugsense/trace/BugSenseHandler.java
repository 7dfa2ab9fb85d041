package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash-report service, which is not served from a public registry: it
 * installs nothing and reports nothing.
 */
public final class BugSenseHandler {

    private BugSenseHandler() { }

    public static void setup(Context context, String apiKey) {
        Log.d("BugSenseHandler", "crash reports off in " + context.getPackageName());
    }
}
