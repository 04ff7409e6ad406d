/*
 * Shows the face as a preview in the layout's ImageView, sized to the display's shorter side, and
 * ties its refresh to the activity's lifecycle: it is built once in onCreate, started on each
 * resume and stopped on each pause, and told it is hidden just before the activity goes.
 */
package com.peltera.watchface.galaxyglow;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.galaxyglow.watchface.DrawWatchFace;

/**
 * The launcher: a preview of the face, as large as the shorter side of the display.
 */
public class MainActivity extends Activity {

    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On Robolectric's 320-pixel display this gives a 320-pixel face, the width StartsTest
        // checks.
        drawWatchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.watch_preview), false, Math.min(metrics.widthPixels, metrics.heightPixels));
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawWatchFace.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        drawWatchFace.endWatchRefresh();
    }

    @Override
    protected void onDestroy() {
        drawWatchFace.onVisibilityChanged(false);
        super.onDestroy();
    }
}
