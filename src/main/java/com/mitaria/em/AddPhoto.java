/*
 * Shows a picked image with a caption box and posts both through DailyMileClient.postPhoto, with
 * Twitter and Facebook toggles that follow the client's flags as on the note screen. onCreate
 * reads the image Uri from the "imageUri" intent extra and previews it; shareClicked first turns a
 * content-scheme Uri into a file-path Uri through getPath, then posts. A failed conversion stops
 * with a toast before any network call, and only a valid response closes the screen. A Flurry
 * session is opened in onStart and ended in onStop.
 */
package com.mitaria.em;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.Response;

public class AddPhoto extends Activity {

    private static final boolean DEBUG = false;
    public static final String TAG = "ElectricMiles.AddPhoto";

    EditText photoEditText;
    ImageView photoView;
    /**
     * Starts as the Uri from the launching intent; shareClicked may replace it with a path-based
     * Uri, so a second tap after a failed post reuses the converted value.
     */
    Uri imageUri;
    final DailyMileClient dailyMileClient = DailyMileClient.getClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_photo);

        ((TextView) findViewById(R.id.titlebar)).setText(R.string.share_photo);

        photoEditText = (EditText) findViewById(R.id.editor);
        photoView = (ImageView) findViewById(R.id.add_photo);

        // The caller must put a Uri under the "imageUri" extra, or this cast fails.
        imageUri = (Uri) getIntent().getExtras().get("imageUri");

        photoView.setImageURI(imageUri);

        ToggleButton twitterButton = (ToggleButton) findViewById(R.id.twitter);
        twitterButton.setChecked(dailyMileClient.useTwitter());

        ToggleButton facebookButton = (ToggleButton) findViewById(R.id.facebook);
        facebookButton.setChecked(dailyMileClient.useFacebook());

    }

    public void shareClicked(View v) {
        String message = photoEditText.getText().toString();

        // we should have a valid image uri
        if ("content".equals(imageUri.getScheme())) {
            try {
                String imgPath = getPath(imageUri);
                // Parsing a bare path such as /sdcard/DCIM/a.jpg gives a Uri with no scheme, so a
                // later tap skips this branch.
                imageUri = Uri.parse(imgPath);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Sorry, can't upload that photo :(",
                        Toast.LENGTH_LONG).show();
                // The Uri logged here is still the original content Uri, since the assignment
                // above never ran.
                FlurryAgent.logEvent("bad photo : " + imageUri);
                return;
            }
        }

        Response response = dailyMileClient.postPhoto(message, imageUri);
        if (response.isValid()) {
            Toast.makeText(this, "Photo posted!", Toast.LENGTH_SHORT).show();
            FlurryAgent.logEvent("photo ok");
            finish();
        } else {
            Toast.makeText(this, "Try again later :(", Toast.LENGTH_SHORT)
                    .show();
            FlurryAgent.logEvent("photo FAIL");
        }

    }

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

    /**
     * Queries the media provider for the DATA column of the given Uri and returns the first row's
     * value; a missing DATA column is caught and yields null.
     */
    public String getPath(Uri uri) {
        String result = null;

        String[] projection = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        startManagingCursor(cursor);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // On an empty result getString throws an index error, which is not an
            // IllegalArgumentException, so it reaches the catch in shareClicked.
            cursor.moveToFirst();

            result = cursor.getString(column_index);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }
}
