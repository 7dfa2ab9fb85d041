/*
 * Sets up BugSense crash reporting when the app starts and keeps the application context in a
 * static field, for code that has no Context of its own.
 */
package com.dallaro.electricMiles;

import android.content.Context;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

public class Application extends android.app.Application {

    private final static String TAG = "ElectricMiles.Application";
	private static Context context;

	@Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"Hello!");
       BugSenseHandler.setup(this, "BUGSENSE_API_KEY");
       context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return Application.context;
    }
    
}
