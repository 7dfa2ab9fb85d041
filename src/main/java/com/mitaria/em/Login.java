/*
 * Sign-in screen that decides, each time it resumes, whether to exit, show the login form, or find
 * an existing session and jump to the entries screen. One ViewAnimator holds the logo, initial,
 * no-account, login and register panels, and the button handlers only switch which panel is shown.
 * signin calls requestLogin with this activity as the LoginConsumer, and the client answers
 * through didLogin, which opens EntriesActivity or shows a retry toast. On a normal start it also
 * asks for one network location fix and passes it to DailyMileClient.
 */
package com.mitaria.em;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.User;

public class Login extends Activity implements DailyMileClient.LoginConsumer{
    /**
     * Child indices passed to va.setDisplayedChild, so they must match the order of the panels
     * inside the loginview ViewAnimator.
     */
    final static int LOGO_VIEW = 0;
    final static int INITIAL_VIEW = 1;
    final static int NOACCOUNT_VIEW = 2;
    final static int LOGIN_VIEW = 3;
    final static int REGISTER_VIEW = 4;
    final static boolean LAZY = false;
    public static final boolean DEBUG = false;
    private static final boolean AUTO_LOG_IN = true;

    public static final String TAG = "ElectricMiles.LoginActivity";
    /**
     * Static flag visible app-wide; onResume resets it to false and sets it true only when this
     * screen is launched with the exit extra.
     */
    public static boolean LOGOUT = false;

    /**
     * Created on the main thread, so runnables posted here run on the UI thread.
     */
    private Handler handler = new Handler();
    ViewAnimator va;
    ImageView littleRabbit;
    AnimationDrawable rabbitAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        DailyMileClient.disableStrictMode();

        setContentView(R.layout.login);
        va = (ViewAnimator) findViewById(R.id.loginview);

        // the version number
        TextView beta = (TextView) findViewById(R.id.beta);
        // Falls back to the text unknown when the package manager cannot find this app's own
        // package.
        String version = "unknown";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep "unknown"
        }
        beta.setText(version);
        littleRabbit = (ImageView) findViewById(R.id.hopper);
        // The hopper image's background must be an AnimationDrawable, otherwise this cast throws.
        rabbitAnimation = (AnimationDrawable) littleRabbit.getBackground();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle b = getIntent().getExtras();
        LOGOUT = false;
        if (b != null) {
            boolean exit = b.getBoolean("exit", false);
            // An exit extra finishes this screen; the login extra below is still read, but finish
            // has already been requested.
            if (exit) {
                Log.d(TAG, "Goodbye onResume");
                LOGOUT = true;
                finish();
            }
            boolean fromlaunch = b.getBoolean("login", false);
            if (fromlaunch) {
                va.setDisplayedChild(LOGIN_VIEW);
            }
        } else {
            // With no extras at all this is a normal start, so the location request and the
            // session check run only in this branch.
            DailyMileClient client = DailyMileClient.getClient();

            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            LocationListener locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    DailyMileClient.setLocation(lat, lon);
                    // The listener unregisters itself after the first fix, so each registration
                    // passes only one location to setLocation.
                    locationManager.removeUpdates(this);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            // Register the listener with the Location Manager to receive
            // location updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

            boolean authenticated = client.isAuthenticated();

            if (authenticated) {
                // An authenticated client skips the form: after a 125 ms delay EntriesActivity
                // opens and this screen finishes with no transition.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent in = new Intent(Login.this, EntriesActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(in);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }, 125);
            } else
                va.setDisplayedChild(INITIAL_VIEW);

        }
    }

    public void promptAccount(View v) {
        va.setDisplayedChild(NOACCOUNT_VIEW);
    }

    public void login(View v) {
        va.setDisplayedChild(LOGIN_VIEW);
    }

    public void signin(View v) {
        EditText usernameField = (EditText) findViewById(R.id.username);
        EditText passwordField = (EditText) findViewById(R.id.password);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        DailyMileClient client = DailyMileClient.getClient();
        // Show the logging in ui
        littleRabbit.setVisibility(View.VISIBLE);
        // start does nothing on an AnimationDrawable that is already running, so stopping first
        // lets a repeated sign-in tap restart it.
        rabbitAnimation.stop();
        rabbitAnimation.start();
        // The result arrives later through didLogin, because this activity is the consumer passed
        // in.
        client.requestLogin(this, username, password);
    }

    @Override
    public void didLogin(boolean authenticated) {
        if (authenticated) {
            User me = DailyMileClient.getClient().getMe();
            // When no user record is available a generic greeting is shown instead of the display
            // name.
            if (me != null) {
                Toast.makeText(this, "Welcome back " + me.display_name, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Welcome Back!", Toast.LENGTH_SHORT).show();
            }
            Intent in = new Intent(Login.this, EntriesActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(in);
            finish();
            overridePendingTransition(0, 0);
        } else {
            // A failed login leaves the form on screen so the user can try again.
            Toast.makeText(this, "Please try again :(", Toast.LENGTH_SHORT).show();
        }

    }

    public void register(View v) {
        this.va.setDisplayedChild(REGISTER_VIEW);
    }

    public void openFeed(View v) {
        // Guest browsing opens GuestActivity and finishes this screen, so Back does not return to
        // the form.
        Intent in = new Intent(Login.this, GuestActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(in);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // start flurry
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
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
