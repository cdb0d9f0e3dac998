/*
 * Robolectric tests that drive ActivityVideoGallery against empty video files written to external
 * storage, which MediaStoreProvider lists as the device's videos by folder and last-modified time.
 * Each test writes files, opens the activity, then taps its grid cells, back button or camera cell
 * and checks the grid adapter, toasts, dialogs, the static videoUri result and whether the
 * activity finishes. Camera tests answer the capture intent through the shadow activity and fake
 * the recording's length with ShadowMediaMetadataRetriever. The ad test swaps
 * ActivityMainLauncher.interstitial for a counting subclass and changes connectivity and a stored
 * purchase flag between opens.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor.videogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.providers.media.MediaStoreProvider;
import com.fenlelin.video.cutter.movie.maker.video.editor.ActivityMainLauncher;
import com.fenlelin.video.cutter.movie.maker.video.editor.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoGalleryTest {

    /**
     * External storage root: video() writes under it and MediaStoreProvider scans it on every
     * query.
     */
    private File storage;

    @Before
    public void setUp() {
        storage = Environment.getExternalStorageDirectory();
        // Registered per test so queries on the video content URI are answered from the files on
        // storage at query time.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Both fields are static and outlive activities and tests, so a path or ad set by an
        // earlier test is cleared here; without it assertNull on videoUri could see a stale value.
        ActivityVideoGallery.videoUri = null;
        ActivityMainLauncher.interstitial = null;
    }

    /**
     * Writes an all-zero file of the given byte count; the provider takes its folder name as the
     * bucket and its last-modified time as the date taken.
     */
    private File video(String path, int bytes, long modified) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // Set after writing, because writing stamps the file with the current time.
        file.setLastModified(modified);
        return file;
    }

    private ActivityVideoGallery open() {
        // setup() runs create, start and resume, so the gallery has already loaded its folders
        // when returned.
        return Robolectric.buildActivity(ActivityVideoGallery.class).setup().get();
    }

    private static View cell(ActivityVideoGallery gallery, int position) {
        GridView grid = gallery.findViewById(R.id.gridview12);
        // Builds the cell straight from the adapter, so no layout pass is needed; each call
        // inflates a fresh view.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static void openFolder(ActivityVideoGallery gallery, int position) {
        // The click goes to the image's parent view, the row container, rather than to the image
        // itself.
        View image = cell(gallery, position).findViewById(R.id.imageViewFromMediaChooserBucketRowView);
        ((View) image.getParent()).performClick();
    }

    private static Intent nextCapture(ActivityVideoGallery gallery) {
        Intent capture = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        return capture;
    }

    private static String outputOf(Intent capture) {
        return ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
    }

    /** Taps the camera cell; the recording that the camera app will write lasts durationMillis. */
    private static Intent record(ActivityVideoGallery gallery, String durationMillis) {
        gallery.findViewById(R.id.btnCamera).performClick();
        Intent capture = nextCapture(gallery);
        // No real file is recorded; the metadata is keyed by the capture output path so that a
        // read of that path's duration gets durationMillis.
        ShadowMediaMetadataRetriever.addMetadata(outputOf(capture), MediaMetadataRetriever.METADATA_KEY_DURATION,
                durationMillis);
        return capture;
    }

    @Test
    public void listsOneCellPerFolderWithItsNewestVideo() throws Exception {
        video("Holiday/old.mp4", 10, 1000000);
        // Modified at 3000000, later than old.mp4 at 1000000, so it is expected as the Holiday
        // cell's preview.
        File newest = video("Holiday/new.mp4", 10, 3000000);
        video("Party/dance.mp4", 10, 2000000);

        ActivityVideoGallery gallery = open();

        AdapterBucket buckets = gallery.mBucketAdaptervideo;
        assertEquals(2, buckets.getCount());
        assertEquals("Holiday", buckets.getItem(0).bucketName);
        assertEquals(newest.getPath(), buckets.getItem(0).bucketUrl);
        assertEquals("Party", buckets.getItem(1).bucketName);
        assertEquals("Holiday", ((TextView) cell(gallery, 0)
                .findViewById(R.id.nameTextViewFromMediaChooserBucketRowView)).getText().toString());
    }

    @Test
    public void withNoVideosItSaysSo() {
        open();
        // Storage is empty here, so the provider returns no rows.
        assertEquals("No Media Files available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAFolderShowsItsVideosNewestFirst() throws Exception {
        video("Holiday/old.mp4", 100, 1000000);
        video("Holiday/new.mp4", 2048, 3000000);
        video("Party/dance.mp4", 10, 2000000);
        ActivityVideoGallery gallery = open();

        openFolder(gallery, 0);

        assertEquals("Holiday", ((TextView) gallery.findViewById(R.id.txt)).getText().toString());
        assertEquals(2, gallery.mGridAdapterVideo.getCount());
        View first = cell(gallery, 0);
        assertEquals("new.mp4", ((TextView) first.findViewById(R.id.txtName)).getText().toString());
        // 2048 bytes is expected as 2048 / 1024 = "2.00 KB", while 100 bytes, under a kilobyte,
        // stays in bytes.
        assertEquals("2.00 KB", ((TextView) first.findViewById(R.id.txtSize)).getText().toString());
        View second = cell(gallery, 1);
        assertEquals("old.mp4", ((TextView) second.findViewById(R.id.txtName)).getText().toString());
        assertEquals("100 byte", ((TextView) second.findViewById(R.id.txtSize)).getText().toString());
    }

    @Test
    public void tappingAVideoReturnsItsPathUnlessTooLarge() throws Exception {
        File picked = video("Holiday/a.mp4", 10, 1000000);
        File large = video("Holiday/large.mp4", 0, 2000000);
        // setLength grows the file to 1700 × 1024 × 1024 = 1,782,579,200 bytes without writing
        // data.
        try (RandomAccessFile sparse = new RandomAccessFile(large, "rw")) {
            sparse.setLength(1700L * 1024 * 1024);
        }
        // Restamped because resizing changes the modified time; 2000000 is later than a.mp4's, so
        // large.mp4 sits in cell 0.
        large.setLastModified(2000000);
        ActivityVideoGallery gallery = open();
        openFolder(gallery, 0);

        cell(gallery, 0).findViewById(R.id.imageViewFromMediaChooserGridItemRowView).performClick();
        assertEquals("Video Size is too Large. Please select another Video.", ShadowToast.getTextOfLatestToast());
        assertFalse(gallery.isFinishing());

        cell(gallery, 1).findViewById(R.id.imageViewFromMediaChooserGridItemRowView).performClick();
        assertEquals(picked.getPath(), ActivityVideoGallery.videoUri);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void backReturnsToTheFoldersThenCloses() throws Exception {
        video("Holiday/a.mp4", 10, 1000000);
        ActivityVideoGallery gallery = open();
        View back = gallery.findViewById(R.id.btn);

        openFolder(gallery, 0);
        // The on-screen back button inside a folder is expected to restore the folder list, not
        // finish.
        back.performClick();
        assertTrue(((GridView) gallery.findViewById(R.id.gridview12)).getAdapter() instanceof AdapterBucket);
        assertFalse(gallery.isFinishing());

        openFolder(gallery, 0);
        // The system back key is expected to do the same as the button inside a folder.
        gallery.onBackPressed();
        assertTrue(((GridView) gallery.findViewById(R.id.gridview12)).getAdapter() instanceof AdapterBucket);
        assertFalse(gallery.isFinishing());

        back.performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void backKeyInTheFolderListCloses() throws Exception {
        video("Holiday/a.mp4", 10, 1000000);
        ActivityVideoGallery gallery = open();
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void cameraRecordingLongerThanOneAndAHalfSecondsIsReturned() {
        ActivityVideoGallery gallery = open();
        Intent capture = record(gallery, "2000");
        // The camera is expected to write into CE_VidMergeCam under external storage.
        assertEquals(new File(storage, "CE_VidMergeCam"), new File(outputOf(capture)).getParentFile());

        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);

        assertEquals(outputOf(capture), ActivityVideoGallery.videoUri);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void shortFailedOrCancelledRecordingsAreNotReturned() {
        ActivityVideoGallery gallery = open();
        // 1500 ms is the boundary and is expected to be rejected; 2000 ms in the test above
        // passes.
        Intent capture = record(gallery, "1500");

        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Video should be more than 1 second. Try Again", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the relaunched capture has started before
        // nextCapture reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = nextCapture(gallery);

        // RESULT_FIRST_USER stands for neither OK nor cancelled and is expected to report a failed
        // recording.
        shadowOf(gallery).receiveResult(again, Activity.RESULT_FIRST_USER, null);
        assertEquals("Failed to record video. Try again.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        shadowOf(gallery).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        // The same dialog instance shows that cancelling opened no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertNull(ActivityVideoGallery.videoUri);
        assertFalse(gallery.isFinishing());
    }

    /** Counts how often it is shown. */
    private static class CountingInterstitial extends InterstitialAd {
        /**
         * Number of show() calls on this instance.
         */
        int shown;

        CountingInterstitial() {
            super(RuntimeEnvironment.getApplication());
            // Loading in the constructor makes isLoaded() true at once, so the gallery can show
            // it.
            loadAd(new AdRequest.Builder().build());
        }

        @Override
        public void show() {
            // Counts instead of calling the parent's show.
            shown++;
        }
    }

    @Test
    public void adsShowUnlessPurchased() {
        CountingInterstitial interstitial = new CountingInterstitial();
        ActivityMainLauncher.interstitial = interstitial;
        ActivityVideoGallery gallery = open();
        // With a network the banner is visible and one interstitial is shown on open.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.ad).getVisibility());
        assertEquals(1, interstitial.shown);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network is expected to hide the banner, yet the count below still
        // rises to 2.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(View.GONE, open().findViewById(R.id.ad).getVisibility());
        assertEquals(2, interstitial.shown);

        // Nothing in the app buys: only a test stores the purchase.
        RuntimeEnvironment.getApplication().getSharedPreferences("VideoMergerSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("purchaseFlag", true).commit();
        // With purchaseFlag stored the interstitial is not shown again, so the count stays 2.
        open();
        assertEquals(2, interstitial.shown);
    }
}
