/*
 * Lets the user build the export's clip list and start the export. Each clip picked in the gallery
 * is measured with FFmpegFrameGrabber and appended to the shared AppFlags.VIDEO_DETAILS_LIST as a
 * whole, padded clip with its own sound, after which the on-screen list of file names is rebuilt.
 * Export refuses an empty list; otherwise it starts ServiceVideoProcessing and opens
 * ActivityProgressShow. The gallery hands its pick back through the static
 * ActivityVideoGallery.videoUri rather than the result Intent, so that field must be set before
 * RESULT_OK arrives.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenlelin.video.cutter.movie.maker.video.editor.videogallery.ActivityVideoGallery;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

import java.io.File;

/**
 * The launcher: adds clips picked in the gallery to AppFlags.VIDEO_DETAILS_LIST, lists them, and
 * starts the export.
 */
public class ActivityMainLauncher extends Activity {

    /** Loaded here unless purchased; the gallery shows it once loaded. */
    public static InterstitialAd interstitial;
    /**
     * Tags the gallery request so that onActivityResult reacts only to the gallery's answer.
     */
    private static final int PICK_VIDEO_REQUEST_CODE = 1;
    TextView txtClips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);
        txtClips = (TextView) findViewById(R.id.txtClips);
        // With the purchase flag false (its default), a new interstitial is built and loaded. With
        // the flag true, the static field is left as it was, so a value from an earlier launch can
        // still be there.
        if (!SharedPrefsClass.getSettings(this).getPurchaseFlag()) {
            interstitial = new InterstitialAd(this);
            interstitial.loadAd(new AdRequest.Builder().build());
        }
        findViewById(R.id.btnAddVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery's pick comes back to onActivityResult below.
                startActivityForResult(new Intent(ActivityMainLauncher.this, ActivityVideoGallery.class),
                        PICK_VIDEO_REQUEST_CODE);
            }
        });
        findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the service with no clips is never attempted; a toast explains why.
                if (AppFlags.VIDEO_DETAILS_LIST.isEmpty()) {
                    Toast.makeText(ActivityMainLauncher.this, "Add a video first.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The service does the work; the progress screen only reads AppFlags.progressVal
                // and can cancel.
                startService(new Intent(ActivityMainLauncher.this, ServiceVideoProcessing.class));
                startActivity(new Intent(ActivityMainLauncher.this, ActivityProgressShow.class));
            }
        });
        // Shows any clips already in the static list, for example when the activity is created
        // again while the list still holds entries.
        listClips();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled gallery or any other request code adds nothing.
        if (requestCode == PICK_VIDEO_REQUEST_CODE && resultCode == RESULT_OK) {
            // The whole clip: from 0 to its length in milliseconds, padded on black, with its sound.
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(ActivityVideoGallery.videoUri);
            try {
                grabber.start();
                // getLengthInTime is in microseconds, so dividing by 1000 gives the end time in
                // milliseconds: a 2,000,000 µs clip becomes 2000.
                long lengthMillis = grabber.getLengthInTime() / 1000;
                // The grabber is only needed for the length, so it is stopped and released before
                // the clip is added.
                grabber.stop();
                grabber.release();
                AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(ActivityVideoGallery.videoUri, 0, lengthMillis, 0,
                        "#000000", true));
            } catch (FrameGrabber.Exception e) {
                // When the file cannot be opened, nothing is added, but the list below is still
                // redrawn.
                Toast.makeText(this, "Cannot read this video.", Toast.LENGTH_SHORT).show();
            }
            listClips();
        }
    }

    /**
     * Joins the clip file names one per line; trim drops the final newline, and an empty list
     * gives empty text.
     */
    private void listClips() {
        StringBuilder clips = new StringBuilder();
        for (VideoDetails clip : AppFlags.VIDEO_DETAILS_LIST) {
            clips.append(new File(clip.getVideoPath()).getName()).append('\n');
        }
        txtClips.setText(clips.toString().trim());
    }
}
