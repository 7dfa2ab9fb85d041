/*
 * Lists workout types from the workouts string array, each paired with an icon, and opens
 * WorkoutForm for the tapped type. WorkoutAdapter receives both arrays and the click handler
 * indexes workoutTypes by list position, so the icon order must follow the string array order.
 */
package com.mitaria.em;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaria.em.widgets.WorkoutAdapter;
import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.R;

public class AddWorkout extends ListActivity {

    private String[] workoutTypes;
    private Drawable[] workoutIcons;
    private WorkoutAdapter wa;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.workout_listview);
        ((TextView) findViewById(R.id.titlebar))
                .setText(R.string.select_title);

        workoutTypes = getResources().getStringArray(R.array.workouts);
        // Five icons in alphabetical order of type name; the icon at index i must describe
        // workoutTypes[i].
        workoutIcons = new Drawable[]{
                getResources().getDrawable(R.drawable.ic_cycling),
                getResources().getDrawable(R.drawable.ic_fitness),
                getResources().getDrawable(R.drawable.ic_running),
                getResources().getDrawable(R.drawable.ic_swimming),
                getResources().getDrawable(R.drawable.ic_walking)
        };

        wa = new WorkoutAdapter(this, workoutTypes, workoutIcons);
        wa.populate(5);
        setListAdapter(wa);
        getListView().setTextFilterEnabled(true);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(this, WorkoutForm.class);

        // open the form without a transition animation
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The form receives the type's display string, not an index, so tapping position 2 sends
        // the third entry of the string array.
        i.putExtra("activity_type", workoutTypes[position]);

        startActivity(i);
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
}
