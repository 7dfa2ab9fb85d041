package com.example.android.imagedownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small replacement for the image downloader the app was built with, which no public registry
 * serves: it fetches an image off the main thread, decodes it and sets it on the view on the main
 * thread. A view remembers only the last URL asked for it, so a recycled list row never ends up
 * with the picture of the row it showed before.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";
    private static final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

    public void download(final String url, final ImageView imageView) {
        synchronized (wanted) {
            wanted.put(imageView, url);
        }
        if (url == null) {
            imageView.setImageBitmap(null);
            return;
        }
        workers.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = fetch(url);
                mainThread.post(new Runnable() {
                    public void run() {
                        synchronized (wanted) {
                            if (!url.equals(wanted.get(imageView))) {
                                return; // the view has been given another picture since
                            }
                        }
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "no image at " + url + ": " + e);
            return null;
        }
    }
}
