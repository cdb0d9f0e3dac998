/*
 * A video picker screen that either lists device video folders from MediaStore or records a new
 * clip with the camera app, then returns one file path. initVideo fills the grid with an
 * AdapterBucket of folders. Tapping a folder swaps in an AdapterVideoItem of its videos, and the
 * static isBucketload flag records which level is showing so Back can step up. A chosen or
 * recorded path is stored in the static videoUri before finishing with RESULT_OK, since no result
 * Intent carries it. Interstitial and banner ads run only when the purchase flag is unset.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor.videogallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenlelin.video.cutter.movie.maker.video.editor.ActivityMainLauncher;
import com.fenlelin.video.cutter.movie.maker.video.editor.AppFlags;
import com.fenlelin.video.cutter.movie.maker.video.editor.R;
import com.fenlelin.video.cutter.movie.maker.video.editor.SharedPrefsClass;

import java.io.File;
import java.util.ArrayList;

public class ActivityVideoGallery extends Activity {

    /**
     * Static handle to the latest created activity, used by the static convertToDp to reach
     * display metrics.
     */
    public static ActivityVideoGallery instance;
    /**
     * 1 while folders are shown and 2 while a folder's videos are shown; the adapter constructors
     * set it, and Back and onBackPressed read it.
     */
    public static int isBucketload = 2;
    /**
     * Output of this screen, written just before finishing with RESULT_OK by the capture path or a
     * video tap.
     */
    public static String videoUri;
    public AdapterVideoItem mGridAdapterVideo;
    public AdapterBucket mBucketAdaptervideo;
    public Button btnBack;
    Cursor videoCursor;
    GridView imagegrid;
    TextView currentPath;
    LinearLayout btnCamera;
    String camVideoFile;
    File dir;
    /**
     * Request code matched in onActivityResult to recognise the camera recording result.
     */
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 2;
    private Uri videoUrimain;
    private String videoPath;
    /**
     * Intent extra that can suppress the interstitial; it defaults to true when absent.
     */
    boolean adsFlag = true;
    private AdView adView;
    private SharedPrefsClass setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gallery);
        setting = SharedPrefsClass.getSettings(this);
        instance = this;
        imagegrid = (GridView) findViewById(R.id.gridview12);
        currentPath = (TextView) findViewById(R.id.txt);
        btnBack = (Button) findViewById(R.id.btn);
        // Starts at folder level, so the first Back press finishes the activity.
        isBucketload = 1;
        adsFlag = getIntent().getBooleanExtra("adsFlag", true);
        btnCamera = (LinearLayout) findViewById(R.id.btnCamera);
        // Adds a pressed-state tint to the camera button.
        buttonEffect(btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recordings go to a fixed folder on external storage, created on first use.
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidMergeCam");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The millisecond timestamp gives each recording its own file name.
                camVideoFile = dir.getAbsolutePath() + "/CE_VidCam_" + System.currentTimeMillis() + ".mp4";
                File video = new File(camVideoFile);
                try {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Kept in a field because onActivityResult reads the path from it once the
                    // camera app returns.
                    videoUrimain = Uri.fromFile(video);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
                    startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                } catch (Exception e) {

                    Toast.makeText(ActivityVideoGallery.this, "There is some issue with Camera.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Ads are skipped entirely once purchased, which leaves adView null; the lifecycle methods
        // check for that.
        if (!setting.getPurchaseFlag()) {
            if (ActivityMainLauncher.interstitial != null) {
                // The interstitial loaded by the launcher is shown only when allowed by the extra
                // and already loaded.
                if ((adsFlag) && ActivityMainLauncher.interstitial.isLoaded()) {
                    ActivityMainLauncher.interstitial.show();
                }
            }

            // banner ad, shown once it has loaded
            adView = (AdView) findViewById(R.id.ad);
            // Hidden until onAdLoaded fires, so no empty banner space appears; no request is made
            // while offline.
            adView.setVisibility(View.GONE);
            if (AppFlags.isOnline(this)) {
                AdRequest adRequest = new AdRequest.Builder().build();

                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At folder level Back leaves the screen; inside a folder it rebuilds the folder
                // list.
                if (isBucketload == 1) {
                    finish();
                } else {
                    initVideo();
                    currentPath.setText("Video");
                }
            }
        });
        // Fills the grid with folders on start.
        initVideo();
    }

    private void initVideo() {
        System.gc();
        // One row per video: folder id, folder name and file path, newest first by date taken.
        String[] proj = {MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA};

        videoCursor = getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, android.provider.MediaStore.Video.Media.DATE_TAKEN + " DESC");
        ArrayList<CustomList_Bucket> bucketEntryList = new ArrayList<CustomList_Bucket>();

        try {

            // Every video row is read, but because CustomList_Bucket equality uses only the folder
            // id, contains keeps the first row per folder; with newest-first ordering each
            // folder's thumbnail path is its latest video.
            while (videoCursor != null && videoCursor.moveToNext()) {
                CustomList_Bucket mediaBucketEntry = new CustomList_Bucket(videoCursor.getInt(0), videoCursor.getString(1),
                        videoCursor.getString(2), false);
                if (!bucketEntryList.contains(mediaBucketEntry)) {
                    bucketEntryList.add(mediaBucketEntry);
                }

            }
            // show on grid
            imagegrid = (GridView) findViewById(R.id.gridview12);

            // The check uses the raw row count, so any video at all yields at least one folder.
            if (videoCursor != null && videoCursor.getCount() > 0) {
                mBucketAdaptervideo = new AdapterBucket(this, 0, bucketEntryList);
                imagegrid.setAdapter(mBucketAdaptervideo);
            } else {
                Toast.makeText(ActivityVideoGallery.this, "No Media Files available.", Toast.LENGTH_SHORT).show();
            }
        } finally {
            // The cursor is closed whether or not building the list succeeds.
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
    }

    public void onBackPressed() {
        // Same two-level rule as the on-screen back button.
        if (isBucketload == 1) {
            super.onBackPressed();
        } else {
            this.initVideo();
            this.currentPath.setText("Gallery");
        }
    }

    /**
     * Rounds dp times density to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5,
     * truncated to 23.
     */
    public static int convertToDp(int dp) {
        return (int) (dp * instance.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the capture request is handled here.
        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The recorded file is read from the path of the Uri created before launching the
                // camera.
                videoPath = videoUrimain.getPath().trim();
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);
                    // Duration is in milliseconds. A missing duration or an unreadable file
                    // throws, and the catch below shows a toast and leaves the activity open.
                    long timeInMillisec = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    retriever.release();
                    // Clips of 1500 ms or less are refused with a dialog offering to record again.
                    if (timeInMillisec > 1500) {
                        // The recorded path is returned like a gallery pick, through the static
                        // field.
                        ActivityVideoGallery.videoUri = videoPath;
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        alertDialogCamera();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to record video. Try again.", Toast.LENGTH_LONG).show();
                }

            } else if (resultCode != RESULT_CANCELED) {
                Toast.makeText(this, "Failed to record video. Try again.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Shown when a recording is too short; Yes repeats the capture launch with a fresh timestamped
     * file, No just closes the dialog.
     */
    public void alertDialogCamera() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Info");
        alertDialogBuilder.setMessage("Video should be more than 1 second. Try Again");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidMergeCam");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                camVideoFile = dir.getAbsolutePath() + "/CE_VidCam_" + System.currentTimeMillis() + ".mp4";
                File video = new File(camVideoFile);
                try {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Overwrites the stored Uri so the next result reads the new file.
                    videoUrimain = Uri.fromFile(video);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
                    startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                } catch (Exception e) {
                    Toast.makeText(ActivityVideoGallery.this, "There is some issue with Camera.", Toast.LENGTH_LONG).show();
                }
                dialog.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setIcon(R.drawable.info);
        alertDialog.show();
    }

    private void buttonEffect(View button) {
        // Tints the background on press and clears it on release.
        button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener still runs.
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        // Ad lifecycle calls follow the activity's; adView stays null when ads were skipped.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Errors while destroying the banner are ignored so the activity still finishes
        // destroying.
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

}
