/*
 * Shows the static colophon layout, wraps the time it is visible in a Flurry session, and closes
 * with no exit animation.
 */
package com.mitaria.em;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.R;

public class Colophon extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colophon);
    }

    /**
     * This still overrides Activity.onStart without the annotation, so a session starts each time
     * the screen becomes visible.
     */
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
