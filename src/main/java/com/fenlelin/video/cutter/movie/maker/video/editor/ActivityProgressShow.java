/*
 * Shows the export's percentage while the screen is visible and lets the user cancel. A Runnable
 * reads the shared AppFlags.progressVal, then posts itself again every half second. onResume
 * starts this loop and onPause removes it. Cancel raises the shared cancel flag before closing the
 * service.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the export's progress while open, and cancels the export.
 */
public class ActivityProgressShow extends Activity {

    private static final long REFRESH_MILLIS = 500;
    private final Handler handler = new Handler();
    TextView txtProgress;

    /**
     * Each run shows the current percent and reschedules itself, so one call from onResume keeps
     * the text updating until onPause removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            txtProgress.setText(AppFlags.progressVal + "%");
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set first so that the export loop, which reads it, stops even if it
                // is still running when the service closes.
                AppFlags.isVideoDeleteConversionProgress = true;
                ServiceVideoProcessing.serviceClose();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once at once, so the percent is right as soon as the screen shows, and the loop
        // starts from here.
        refresh.run();
    }

    @Override
    protected void onPause() {
        // Without this, the runnable would keep posting itself while the screen is hidden or
        // finished.
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
