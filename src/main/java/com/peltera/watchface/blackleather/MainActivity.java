package com.peltera.watchface.blackleather;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.peltera.watchface.blackleather.watchface.DrawWatchFace;

/**
 * The launcher: shows the animated face, redrawn while the screen is in front.
 */
public class MainActivity extends Activity {
    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        drawWatchFace = new DrawWatchFace(this, findViewById(R.id.watch_face), false,
                Math.min(metrics.widthPixels, metrics.heightPixels));
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawWatchFace.start();
    }

    @Override
    protected void onPause() {
        drawWatchFace.endWatchRefresh();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        drawWatchFace.unregisterReceiver();
        super.onDestroy();
    }
}
