/*
 * Loads a mobile profile page in a WebView and, once a stats or monthly training page finishes,
 * runs injected JavaScript that cuts the page down to its profile content. A ViewAnimator shows
 * its loading child until one of those two pages finishes, then switches to the web content. Links
 * tapped in the page load in the same WebView through myWebClient.
 */
package com.mitaria.em;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.R;

public class DailyMileWebView extends Activity {

    /**
     * Intent extra key; its value is the path placed after /people/ in the loaded URL.
     */
    public static final String ADDR = "ADDR";
    private WebView wv;

    // animator to show "Loading..." or the content of the webview
    ViewAnimator va;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats_mileage_webview);

        va = (ViewAnimator) findViewById(R.id.load_animator);
        // Child 0 is the loading view; it stays up until onPageFinished switches to child 1.
        va.setDisplayedChild(0);

        String address = getIntent().getStringExtra(ADDR);

        wv = (WebView) findViewById(R.id.dailymile_view);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new myWebClient());
        // The base comes from the dailymile.mobile system property with a fixed default, so an
        // ADDR of "runner1/stats" loads base + "/people/runner1/stats.mobile".
        wv.loadUrl(System.getProperty("dailymile.mobile", "http://m.dailymile.com") + "/people/"
                + address
                + ".mobile"
                );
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

    public class myWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of passing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Checked before "training/month", so a URL that contains both strings gets the stats
            // script.
            if (url.contains("stats")) {
                // Both scripts remove the profile's tabs and info blocks, copy the profile's inner
                // HTML over the body and clear backgrounds; this one also clears the background of
                // every li element.
                view
                        .loadUrl("javascript:"

                                + "var profile = document.getElementById('profile');"

                                + "var li = document.getElementsByTagName('li');"

                                + "document.body.style.background='none';"
                                + "profile.removeChild(document.getElementById('profile_tabs'));"
                                + "profile.removeChild(document.getElementById('profile_info'));"
                                + "document.body.innerHTML=profile.innerHTML;"

                                + "document.getElementById('profile_training').style.background='none';"
                                + "for(var i=0;i<li.length;i++){li[i].style.background='none';}"
                        );

                // Only these two branches reveal the content; any other finished URL leaves the
                // loading child on screen.
                va.setDisplayedChild(1);

            } else if (url.contains("training/month")) {
                view
                        .loadUrl("javascript:"

                                + "var profile = document.getElementById('profile');"

                                + "document.body.style.background='none';"
                                + "profile.removeChild(document.getElementById('profile_tabs'));"
                                + "profile.removeChild(document.getElementById('profile_info'));"
                                + "document.body.innerHTML=profile.innerHTML;"

                                + "document.getElementById('profile_graph').style.background='none';"
                        );

                va.setDisplayedChild(1);
            }
        }
    }
}
