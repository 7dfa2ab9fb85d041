/*
 * Lets the user type a text note and post it through DailyMileClient, with two toggle buttons that
 * show and flip the client's Twitter and Facebook sharing flags. onCreate binds the editor and
 * sets each toggle from the client's current flag, and the layout's click handlers then call
 * shareClicked or the toggle methods. The post runs on the calling thread, and the screen closes
 * only when the response is valid, so a failed post keeps the typed text for another try.
 */
package com.mitaria.em;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.Response;

public class AddNote extends Activity {

    EditText noteEditText;
    /**
     * Obtained from DailyMileClient.getClient() when the activity is constructed; every toggle and
     * post below reads or changes flags on this object.
     */
    final DailyMileClient dailyMileClient = DailyMileClient.getClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_note);

        ((TextView) findViewById(R.id.titlebar))
                .setText(R.string.share_note);

        noteEditText = (EditText) findViewById(R.id.editor);

        ToggleButton twitterButton = (ToggleButton) findViewById(R.id.twitter);
        // Start the toggle from the client's stored flag rather than the layout default, so the
        // button shows the current setting.
        twitterButton.setChecked(dailyMileClient.useTwitter());

        ToggleButton facebookButton = (ToggleButton) findViewById(R.id.facebook);
        facebookButton.setChecked(dailyMileClient.useFacebook());

    }

    public void shareClicked(View v) {

        String message = noteEditText.getText().toString();

        // The editor text is sent as is, an empty string included; success is judged only by
        // response.isValid().
        Response response = dailyMileClient.postNote(message);
        if (response.isValid()) {
            Toast.makeText(this, "Note posted!", Toast.LENGTH_SHORT).show();
            FlurryAgent.logEvent("note ok");
            finish();
        } else {
            Toast.makeText(this, "Try again later :(", Toast.LENGTH_SHORT).show();
            FlurryAgent.logEvent("note FAIL");
        }
    }

    /**
     * Public with a View argument so the layout can name it as an onClick handler, and v must be
     * the ToggleButton itself. The client flips its flag and returns the new value, which replaces
     * the state the button's own click gave it, so the button matches the client.
     */
    public void toggleTwitter(View v) {
        ToggleButton twitterButton = (ToggleButton) v;

        boolean twitterValue = dailyMileClient.toggleTwitter();
        twitterButton.setChecked(twitterValue);

        if (twitterButton.isChecked()) {
            Toast.makeText(this, "Post to Twitter", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Twitter OFF", Toast.LENGTH_SHORT).show();
        }
    }

    public void toggleFacebook(View v) {
        ToggleButton facebookButton = (ToggleButton) v;

        boolean facebookValue = dailyMileClient.toggleFacebook();
        facebookButton.setChecked(facebookValue);

        if (facebookButton.isChecked()) {
            Toast.makeText(this, "Post to Facebook", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Facebook OFF", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both enter and exit animations closes the screen with no transition.
        overridePendingTransition(0, 0);
    }
}
