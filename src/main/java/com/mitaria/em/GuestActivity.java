/*
 * Tab screen for signed-out guests. It builds four EntriesList intents, each with a FEED extra
 * naming a feed, but adds tabs only from index 1 onward. Tab i pairs label i, icon i and intent i.
 * The action bar's actions are disabled, and an analytics event records the visit.
 */
package com.mitaria.em;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.mitaria.em.widgets.ActionBar;
import com.mitaria.em.widgets.TypeSetter;
import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.R;

public class GuestActivity extends DailyMileTabActivity implements
        TabHost.OnTabChangeListener {
    public static final String TAG = "ElectricMiles.EntriesActivity";

    TabHost host;
    String[] labels;
    Intent youAndFriends, nearby, popular, everyone;
    TypeSetter ts;
    ActionBar actionbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.feed);

        // Icons are ordered to match the intents and labels; with more than four labels, icns[i]
        // would overflow.
        int[] icns = { R.drawable.ic_you_friends, R.drawable.ic_nearby,
            R.drawable.ic_popular, R.drawable.ic_everyone };
        
        ts = new TypeSetter(this);

        host = getTabHost();
        host.setOnTabChangedListener(this);
        labels = getResources().getStringArray(R.array.filters);

        youAndFriends = new Intent(this, EntriesList.class);
        youAndFriends.putExtra("FEED", "PRIVATE_FEED");
        nearby = new Intent(this, EntriesList.class);
        nearby.putExtra("FEED", "NEARBY_FEED");
        popular = new Intent(this, EntriesList.class);
        popular.putExtra("FEED", "POPULAR_FEED");
        everyone = new Intent(this, EntriesList.class);
        everyone.putExtra("FEED", "EVERYONE_FEED");

        // Index 0 is the private feed; it is built but never added as a tab.
        Intent[] intents = { youAndFriends, nearby, popular, everyone };
        actionbar = (ActionBar) findViewById(R.id.actionbar);
        actionbar.disableActions();
        
        // guests get no private feed, so the first filter is skipped
        for (int i = 1; i < labels.length; i++) {
            host.addTab(host.newTabSpec(labels[i])
                    .setIndicator(buildIndicator(labels[i], icns[i]))
                    .setContent(intents[i]));
        }
        FlurryAgent.logEvent("guest activity");
    }

    /**
     * Inflated with the tab widget as parent only for layout parameters, and not attached (false);
     * the icon is drawn above the label.
     */
    private View buildIndicator(String label, int icnRes) {
        TextView indicator = (TextView) getLayoutInflater().inflate(
                R.layout.filter_indicator, getTabWidget(), false);
        indicator.setCompoundDrawablesWithIntrinsicBounds(0, icnRes, 0, 0);
        indicator.setText(label);
        indicator.setTypeface(ts.myFont());
        return indicator;
    }

    public void onTabChanged(String tabId) {
        // Only logs the new index.
        int tab = host.getCurrentTab();
        Log.d(TAG, "onTabChanged" + tab);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session lasts while the activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
