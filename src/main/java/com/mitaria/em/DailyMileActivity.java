/*
 * Base activity that builds the options menu and handles its three actions: log in, log out after
 * confirmation, and a feedback email. Menu items are matched by their title strings, so the
 * constants used in onPrepareOptionsMenu and onOptionsItemSelected must stay identical. After a
 * logout it relies on the static Login.LOGOUT flag, checking it in onResume and finishing, so
 * screens left on the back stack close as each comes to the front.
 */
package com.mitaria.em;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dallaro.electricMiles.DailyMileClient;

public class DailyMileActivity extends Activity {

    private static final String TAG = "ElectricMiles.DailyMileActivity";

    private static final String LOGIN = "Log In";
    private static final String LOGOUT = "Log Out";
    private static final String CONTACT = "Contact Us";
    @SuppressWarnings("unused")
    private static final String LEGAL = "Legal";
    @SuppressWarnings("unused")
    private static final String CREDITS = "Credits";

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so the login item follows the client's current
        // authentication state.
        menu.clear();

        // stuff to add to the base menu
        menu.add(CONTACT);

        if (DailyMileClient.getClient().isAuthenticated())
            menu.add(LOGOUT);
        else
            menu.add(LOGIN);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // if we are coming back from having tapped 'Log Out', the session is no
        // longer main activity on the stack
        if (Login.LOGOUT)
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelectedStatic : " + item);
        // Stays true for the three known titles; any other item returns false, so the framework
        // can pass it on.
        boolean itemHandled = true;

        if (item.getTitle().equals(LOGIN)) {
            // this has to be a fresh intent
            Intent i = new Intent(this, Login.class);
            i.putExtra("login", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            // This screen is closed right after starting Login, so Login takes its place on the
            // stack.
            finish();
        } else if (item.getTitle().equals(LOGOUT)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to log out?")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    Log.d(TAG, "logging out");
                                    DailyMileClient.getClient().logout();
                                    Intent i = new Intent(
                                            DailyMileActivity.this, Login.class);
                                    // CLEAR_TOP drops the activities above an existing Login in
                                    // the task, and the "exit" extra goes to Login with the
                                    // intent.
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra("exit", true);
                                    startActivity(i);
                                }
                            }).setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // Cancelling only closes the dialog; the session and this
                                    // screen stay as they were.
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (item.getTitle().equals(CONTACT)) {
            String email = "feedback@mail.example";
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                    email, null));

            // Falls back to "beta" when the package lookup fails, giving a subject such as
            // "Android Miles beta".
            String versionNumber = "beta";
            try {
                versionNumber = getPackageManager().getPackageInfo(
                        getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            i.putExtra(Intent.EXTRA_SUBJECT, "Android Miles " + versionNumber);
            // The body opens with the user's profile link built from the static DailyMileClient.me
            // username, followed by two line breaks for the message.
            i.putExtra(Intent.EXTRA_TEXT, "http://www.dailymile.com/people/"
                    + DailyMileClient.me.username + "\n\n");
            try {
                // The chooser lets the user pick a mail app; if no activity can take the intent, a
                // toast gives the address instead.
                startActivity(Intent.createChooser(i, "Email " + email + " ?"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "Please email " + email,
                        Toast.LENGTH_LONG).show();
            }
        } else
            itemHandled = false;

        return itemHandled;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

}
