/*
 * Collects one workout entry from the user and posts it through the shared DailyMileClient.
 * onCreate shapes the form by activity type and either binds the cached routes or asks the client
 * for them, which later arrive in setRoutes. Picking a route from the title suggestions calls
 * updateRoute, which copies the route's id, name and distance into the workout and the fields.
 * shareClicked then validates the time and distance fields, fills the Workout, and posts it only
 * while SUBMIT is true.
 */
package com.mitaria.em;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mitaria.em.widgets.SpinnerDateAdapter;
import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.DailyMileClient;
import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.data.Distance;
import com.dallaro.electricMiles.data.Response;
import com.dallaro.electricMiles.data.Route;
import com.dallaro.electricMiles.data.Routes;
import com.dallaro.electricMiles.data.Workout;

/**
 * Implements RoutesConsumer so the client can hand routes back through setRoutes.
 */
public class WorkoutForm extends AddNote implements DailyMileClient.RoutesConsumer {

  /**
   * One Workout per form, filled step by step by the listeners, updateRoute and shareClicked
   * before it is posted.
   */
  final Workout workout = new Workout();

  public static final boolean DEBUG = false;
  public static final String TAG = "ElectricMiles.WorkoutForm";
  
  /**
   * Static, so routes loaded once are shared by every later form in the same process and are not
   * fetched again.
   */
  static Route[] routes;
  /**
   * Gates the post in shareClicked; when false the workout is filled in but never sent.
   */
  protected static boolean SUBMIT = true;
  
  ProgressBar progressBar;
  AutoCompleteTextView titleField;
  EditText messageField, distanceField;
  RadioGroup feelings;
  EditText hoursField, minutesField, secondsField;
  Spinner dateChooser;
  ToggleButton units;
  Bundle bundle;
  ArrayAdapter<Route> routesAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.form);

    // pan the window rather than resize it when the keyboard is shown
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    // first thing: load the workout type
    String workoutType = getIntent().getStringExtra("activity_type");
    // With no "activity_type" extra, the generic "workout" type is used.
    if (workoutType == null) {
      workoutType = "workout";
    }
    workout.setActivityType(workoutType);
    
    View distance_group = findViewById(R.id.distance_group);
    // The activity type decides whether the distance row is shown at all.
    if ( workout.usesDistance() ) {
      distance_group.setVisibility(View.VISIBLE);
    } else {
      distance_group.setVisibility(View.GONE);
    }
    
    units = (ToggleButton) findViewById(R.id.measurement);
    // Checked means the metric unit (meters or kilometers) and unchecked the other. The initial
    // state comes from the client's stored preference and is set before the listener below is
    // attached, so this first setChecked does not flip that preference.
    if (workout.usesYardsMeters()) {
      units.setTextOn("meters");
      units.setTextOff("yards");
      units.setChecked(DailyMileClient.getClient().useMeters()); 
    } else {
      units.setTextOn("kilometers");
      units.setTextOff("miles");
      units.setChecked(DailyMileClient.getClient().useKilometers());
    }
    // Flips the client's stored unit preference on every change of checked state rather than
    // writing isChecked. Preference and button therefore stay in step only because they start out
    // equal.
    units.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (workout.usesYardsMeters()) {
          DailyMileClient.getClient().toggleMeters();
        } else {
          DailyMileClient.getClient().toggleKilometers();
        }
      }
      
    });
    
    TextView tv = (TextView) findViewById(R.id.titlebar);
    tv.setText(getResources().getString(R.string.breadcrumb_title) + " "
        + workoutType);

    progressBar = (ProgressBar) findViewById(R.id.progressBar);

    titleField = (AutoCompleteTextView) findViewById(R.id.title);
    // With an empty cache the routes are requested asynchronously. The hint and progress bar stay
    // until setRoutes replaces them.
    if (routes == null || routes.length < 1) {
      // routes arrive asynchronously through setRoutes()
      titleField.setHint("Loading routes...");
      progressBar.setVisibility(View.VISIBLE);
      DailyMileClient client = DailyMileClient.getClient();
      client.requestRoutes(this);
    } else {
      if (routesAdapter == null) {
        updateRoutesAdapter(); 
      } else {
        titleField.setHint("Type route (or new title)");
      }
      routesAdapter.notifyDataSetChanged();
    }

    messageField = (EditText) findViewById(R.id.message);
    
    distanceField = (EditText) findViewById(R.id.distance);

    final Context context = this.getApplicationContext();
    feelings = (RadioGroup) findViewById(R.id.feelings);
    feelings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked button to a word by its id's offset from R.id.great, so the radio ids
        // must be consecutive and in the same order as the array. For example, R.id.great + 2
        // gives "alright".
        int feel = checkedId - R.id.great;
        String[] how = {"great", "good", "alright", "blah", "tired", "injured"};
        String feeling = how[feel];
        workout.setFeeling(feeling);
        Toast.makeText(context, feeling, Toast.LENGTH_SHORT).show();
      }
    });

    hoursField = (EditText) findViewById(R.id.hours);
    minutesField = (EditText) findViewById(R.id.minutes);
    secondsField = (EditText) findViewById(R.id.seconds);

    dateChooser = (Spinner) findViewById(R.id.date);
    // Offers Today, Yesterday and five earlier weekdays. Position 0 is Today, which shareClicked
    // treats as "no explicit date".
    final SpinnerDateAdapter adapter = new SpinnerDateAdapter(this);
    dateChooser.setAdapter(adapter);
    dateChooser.setSelection(0);
    dateChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Rewrites the label of the shown view to read "Post " followed by the chosen entry, such
        // as "Post Yesterday".
        View v = adapter.getView(position, view, parent);
        TextView t = (TextView) v.findViewById(R.id.postedatelabel);
        t.setText("Post "+dateChooser.getSelectedItem().toString());
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    ToggleButton postToTwitter = (ToggleButton) findViewById(R.id.twitter);
    postToTwitter.setChecked(dailyMileClient.useTwitter());
    ToggleButton postToFacebook = (ToggleButton) findViewById(R.id.facebook);
    postToFacebook.setChecked(dailyMileClient.useFacebook());
  }
  /**
   * Receives the user's routes, caches them and binds them to the title field.
   */
  @Override
  public void setRoutes(Routes apiRoutes) {
    // Runs once the client answers. A null answer becomes an empty array, so routes is never left
    // null after this.
    progressBar.setVisibility(View.INVISIBLE);
    titleField.setHint("Type route (or new title)");
    
    if (apiRoutes != null) {
      WorkoutForm.routes = apiRoutes.getRoutes();
    } else {
      WorkoutForm.routes = new Route[] {};
    }

    if (routes.length < 1) {
      Log.w(TAG, "no routes found!");
    }

    Toast.makeText(this, (routes.length + "  routes loaded!"), Toast.LENGTH_SHORT).show();

    // The first answer builds the adapter. Later answers only refresh it, because the adapter was
    // created over the routes array it already holds.
    if (routesAdapter == null) {
      updateRoutesAdapter();      
    } else {
      routesAdapter.notifyDataSetChanged();
    }

  }

  /**
   * Binds the cached routes as title suggestions and wires both selection and click, so a
   * suggestion picked either way fills in the route.
   */
  private void updateRoutesAdapter() {
    routesAdapter = new ArrayAdapter<Route>(WorkoutForm.this, R.layout.route_item, WorkoutForm.routes);
    titleField.setAdapter(routesAdapter);
    // bind this optional listener so we can capture the click if someone
    // selects a route name from our list and then hits accept
    titleField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position,
          long id) {
        // Looks the route up by the text now in the field rather than by position. A typed or
        // edited title that matches no route name leaves the form unchanged.
        String routeSearch = titleField.getText().toString();
        Route selectedRoute = searchRoute(routeSearch);
        if (selectedRoute != null) {
          Toast.makeText(WorkoutForm.this, "Route picked!", Toast.LENGTH_SHORT)
              .show();
          updateRoute(selectedRoute);
          hoursField.requestFocus();
        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        Toast.makeText(WorkoutForm.this, "No route selected?", Toast.LENGTH_SHORT).show();
      }
    });
    
    titleField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        String routeSearch = titleField.getText().toString();
        Route selectedRoute = searchRoute(routeSearch);
        if (selectedRoute != null) {
          updateRoute(selectedRoute);
          hoursField.requestFocus();
        }
      }
    });
  }

  /**
   * Linear, case-insensitive scan by name. With duplicate names the first match wins, and no match
   * returns null.
   */
  private Route searchRoute(String search) {
    for (Route route : routes) {
      if (route.getName().equalsIgnoreCase(search)) {
        return route;
      }
    }
    return null;
  }

  /**
   * This is called when a route is selected, and copies its data
   * into the local Workout and the form fields.
   * 
   * @param selectedRoute
   */
  private void updateRoute(Route selectedRoute) {
    // The distance is copied into the workout even when it is zero. Only the visible field and the
    // unit toggle depend on a positive value.
    double distanceValue = selectedRoute.getDistanceValue();

    titleField.setText(selectedRoute.getName());

    workout.route_id = selectedRoute.id;
    workout.setDistance(selectedRoute.getDistance());
    // show the distance and units only if the route has a usable distance
    if (distanceValue > 0) {
      TextView distance = (TextView) findViewById(R.id.distance);
      distance.setText(workout.getDistanceString());
      // "miles" and "yards" leave the toggle unchecked; any other unit checks it.
      if (selectedRoute.getDistanceUnits().equals("miles")
          || selectedRoute.getDistanceUnits().equals("yards")) {
        units.setChecked(false);
      } else {
        units.setChecked(true);
      }
    }
  }
  
  /**
   * Reads the fields in order and returns at the first one that fails to parse, focusing it and
   * posting nothing. The title set just before may already be stored on the workout.
   */
  @Override
  public void shareClicked(View view) {
    String title = titleField.getText().toString();
    workout.setTitle(title);

    String hoursStr = hoursField.getText().toString();
    // An empty field counts as zero, so a blank time or distance passes validation.
    if (hoursStr.length() < 1)
      hoursStr = "0";
    int hours = 0;
    try {
      hours = Integer.parseInt(hoursStr);
    } catch (Exception e) {
      Toast.makeText(this, "Check your hours first?", Toast.LENGTH_SHORT).show();
      hoursField.requestFocus();
      return;
    }

    String minutesStr = minutesField.getText().toString();
    if (minutesStr.length() < 1)
      minutesStr = "0";
    int minutes = 0;
    try {
      minutes = Integer.parseInt(minutesStr);
    } catch (Exception e) {
      Toast.makeText(this, "Check your minutes first?", Toast.LENGTH_SHORT)
          .show();
      minutesField.requestFocus();
      return;
    }

    String secondsStr = secondsField.getText().toString();
    if (secondsStr.length() < 1)
      secondsStr = "0";
    int seconds = 0;
    try {
      seconds = Integer.parseInt(secondsStr);
    } catch (Exception e) {
      Toast.makeText(this, "Check your seconds first?", Toast.LENGTH_SHORT)
          .show();
      secondsField.requestFocus();
      return;
    }
    // Total duration in seconds. For example, 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725.
    workout.setDuration((hours * 60 * 60) + (minutes * 60) + seconds);

    String distanceStr = distanceField.getText().toString();
    if (distanceStr.length() < 1)
      distanceStr = "0";
    Double distanceNbr = Double.valueOf(0);
    try {
      distanceNbr = Double.parseDouble(distanceStr);
    } catch (Exception e) {
      Toast.makeText(this, "Check your distance first?", Toast.LENGTH_SHORT).show();
      distanceField.requestFocus();
      return;
    }
    /*
     * HINT: if you say YES to the question about units, you mean YES to meters;
     * conversely, if you're snap flipping the switch to the right and thinking
     * YES to something else like Miles or Yards, then you want everything on
     * the other side of the button
     */
    if ( workout.usesDistance() ) {
      String measurement;
      if (workout.usesYardsMeters() ) {
        measurement = units.isChecked()?"meters":"yards";
      } else {
        measurement = units.isChecked()?"kilometers":"miles";
      }
  
      Distance distance = new Distance(distanceNbr, measurement);
      workout.setDistance(distance);
    }

    workout.message = messageField.getText().toString();

    // Today at position 0 leaves completedAt unset. Other entries pass the date string that
    // SpinnerDateAdapter.getView stored as the selected view's tag.
    if (dateChooser.getSelectedItemPosition() > 0) {
      View selectedView = dateChooser.getSelectedView();
      String completedAt = (String) selectedView.getTag();
      workout.setCompletedAt(completedAt);
    }

    if (SUBMIT) {
      // The post runs on the calling thread, and its Response decides the outcome. Only success
      // closes the form; on failure the user can retry with the same entries.
      Response response = this.dailyMileClient.postWorkout(workout);
      if ( response.isValid() ) {
        Toast.makeText(this, "Workout posted!", Toast.LENGTH_SHORT).show();
        FlurryAgent.logEvent("workout ok");
        this.finish();
      } else {
        Toast.makeText(this, "Try again later :(", Toast.LENGTH_SHORT).show();
        FlurryAgent.logEvent("workout FAIL");
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Each session start here is paired with the end in onStop, and both are skipped when DEBUG is
    // set.
    if ( !DEBUG ) {
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
  }
  
  @Override
  public void onStop() {
    super.onStop();
    if ( !DEBUG ) {
      FlurryAgent.onEndSession(this);
    }
  }
  
}
