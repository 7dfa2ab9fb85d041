/*
 * Shows one image whose URL arrives in the URL extra. The image is downloaded asynchronously into
 * an ImageView inside a transparent scroll view, and finish suppresses the exit animation.
 */
package com.mitaria.em;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.example.android.imagedownloader.ImageDownloader;
import com.flurry.android.FlurryAgent;
import com.dallaro.electricMiles.R;

public class ImageViewActivity extends Activity {

    public static final String URL = "URL";
    /**
     * Static, so one downloader is shared by every instance.
     */
    private static final ImageDownloader imageDownloader = new ImageDownloader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.imageview);
    
        ScrollView sview = (ScrollView) findViewById(R.id.scroll_image_view);
        sview.setBackgroundColor(Color.TRANSPARENT);
        Intent intent = getIntent();
        String url = intent.getStringExtra(URL);
        ImageView view = (ImageView) findViewById(R.id.image_view);
        // Keeps the image's aspect ratio when it is scaled to fit.
        view.setAdjustViewBounds(true);
        imageDownloader.download(url, view);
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
        // overridePendingTransition only affects the exit when called right after finish.
        super.finish();
        
        // no closing animation
        overridePendingTransition(0, 0);
    }
}
