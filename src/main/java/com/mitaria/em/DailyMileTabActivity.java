/*
 * Tab-host version of DailyMileActivity with the same options menu: log in, log out after
 * confirmation, and a feedback email, each matched by its title string. The Yes handler starts
 * Login with CLEAR_TOP and the "exit" extra, then also finishes this tab host. onResume finishes
 * the host whenever the static Login.LOGOUT flag is set, so a logout made elsewhere closes it once
 * it returns to the front.
 */
package com.mitaria.em;

import android.app.AlertDialog;
import android.app.TabActivity;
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

public class DailyMileTabActivity extends TabActivity {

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
        // Clearing first keeps items from piling up, since this runs before every display of the
        // menu.
        menu.clear();

        // stuff to add to the base menu
        menu.add(CONTACT);

        // Only one of Log In or Log Out is offered, chosen by the client's current authentication
        // state.
        if (DailyMileClient.getClient().isAuthenticated()) {
            menu.add(LOGOUT);
        } else {
            menu.add(LOGIN);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // if we are coming back from having tapped 'Log Out', the session is no
        // longer main activity on the stack
        if (Login.LOGOUT) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelectedStatic : " + item);
        // Left true for the three known titles; an unknown one reports the event as unhandled.
        boolean itemHandled = true;

        if (item.getTitle().equals(LOGIN)) {
            // this has to be a fresh intent
            Intent i = new Intent(this, Login.class);
            i.putExtra("login", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            // Finishing here means backing out of Login does not return to this tab host.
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
                                            DailyMileTabActivity.this,
                                            Login.class);
                                    // CLEAR_TOP removes anything stacked above an existing Login
                                    // before the intent arrives with the "exit" extra.
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra("exit", true);
                                    startActivity(i);
                                    // The tab host closes itself here as well as through the
                                    // LOGOUT check in onResume.
                                    finish();
                                }
                            }).setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (item.getTitle().equals(CONTACT)) {
            String email = "feedback@mail.example";
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                    email, null));

            // If the package name cannot be found, the subject keeps this default, for example
            // "Android Miles beta".
            String versionNumber = "beta";
            try {
                versionNumber = getPackageManager().getPackageInfo(
                        getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            i.putExtra(Intent.EXTRA_SUBJECT, "Android Miles " + versionNumber);
            // Uses the static DailyMileClient.me profile, so a username must be loaded before this
            // item is picked.
            i.putExtra(Intent.EXTRA_TEXT, "http://www.dailymile.com/people/"
                    + DailyMileClient.me.username + "\n\n");
            try {
                // Without a mail handler the chooser cannot start, and the toast shows the address
                // for manual use.
                startActivity(Intent.createChooser(i, "Email " + email + " ?"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "Please email " + email,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            itemHandled = false;
        }

        return itemHandled;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

}
