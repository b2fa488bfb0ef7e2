/*
 * Shows the face inside the app's own screen. onCreate builds a DrawWatchFace on the layout's
 * ImageView and creates the watch. onResume marks the face visible and starts it, and onPause ends
 * the refresh before marking it hidden, so frames are drawn only between resume and pause.
 */
package com.peltera.watchface.mysticebony;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.mysticebony.watchface.DrawWatchFace;

/**
 * The app screen: the live face in an ImageView, refreshed while the activity is shown.
 */
public class MainActivity extends Activity {
    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The face size is the screen's smaller side, so a 1080 by 1920 screen gives 1080 in
        // either orientation.
        drawWatchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.face), false, Math.min(metrics.widthPixels, metrics.heightPixels));
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawWatchFace.onVisibilityChanged(true);
        drawWatchFace.start();
    }

    @Override
    protected void onPause() {
        // Teardown runs in the reverse order of onResume: the refresh stops first, then visibility
        // drops.
        drawWatchFace.endWatchRefresh();
        drawWatchFace.onVisibilityChanged(false);
        super.onPause();
    }
}
