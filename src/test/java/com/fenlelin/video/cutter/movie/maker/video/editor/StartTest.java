/*
 * Drives the app's screens under Robolectric: the launcher adding clips through the gallery
 * result, the guard against exporting nothing and the interstitial depending on the purchase flag.
 * It also covers the progress screen's refresh and cancel, and the creations list's order. Shared
 * statics are reset before each test, because the screens talk to each other only through them and
 * through ActivityVideoGallery.videoUri.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlelin.video.cutter.movie.maker.video.editor.mycreations.ActivityMyCreations;
import com.fenlelin.video.cutter.movie.maker.video.editor.videogallery.ActivityVideoGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private File storage;

    @Before
    public void setUp() {
        storage = Environment.getExternalStorageDirectory();
        AppFlags.VIDEO_DETAILS_LIST.clear();
        AppFlags.isVideoDeleteConversionProgress = false;
        // Cleared so that a test can tell whether its own launch created the interstitial.
        ActivityMainLauncher.interstitial = null;
    }

    private ActivityMainLauncher launch() {
        // setup runs the activity's create, start and resume steps, so onCreate has already loaded
        // the ad and listed the clips.
        return Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
    }

    private static void pick(ActivityMainLauncher launcher, File video) {
        launcher.findViewById(R.id.btnAddVideo).performClick();
        // Takes the intent the add button sent and checks that it goes to the gallery.
        Intent gallery = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(ActivityVideoGallery.class.getName(), gallery.getComponent().getClassName());
        // The launcher reads the pick from this static field, so it is set before the result
        // arrives; the result's data can therefore be null.
        ActivityVideoGallery.videoUri = video.getPath();
        shadowOf(launcher).receiveResult(gallery, Activity.RESULT_OK, null);
    }

    @Test
    public void addedClipsAreListedAndExported() throws Exception {
        ActivityMainLauncher launcher = launch();
        assertTrue(ActivityMainLauncher.interstitial.isLoaded());

        pick(launcher, TestMedia.clip(new File(storage, "Movies/one.mp4"), 320, 180, 1, true));
        pick(launcher, TestMedia.clip(new File(storage, "Movies/two.mp4"), 320, 180, 2, true));

        // Names are listed one per line in pick order, with no trailing newline.
        assertEquals("one.mp4\ntwo.mp4", ((TextView) launcher.findViewById(R.id.txtClips)).getText().toString());
        VideoDetails second = AppFlags.VIDEO_DETAILS_LIST.get(1);
        assertEquals(0, second.getStartTime());
        // The end time comes from the measured length, so it is allowed 100 ms either side of the
        // clip's two seconds.
        assertEquals(2000, second.getEndTime(), 100);

        launcher.findViewById(R.id.btnExport).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceVideoProcessing.class.getName(), service.getComponent().getClassName());
        // One click should start both the service and the progress screen.
        Intent progress = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityProgressShow.class.getName(), progress.getComponent().getClassName());
    }

    @Test
    public void exportWithoutClipsStartsNothing() {
        ActivityMainLauncher launcher = launch();
        launcher.findViewById(R.id.btnExport).performClick();
        assertEquals("Add a video first.", ShadowToast.getTextOfLatestToast());
        // No service may have been started after the refusal.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void purchasedLaunchLoadsNoInterstitial() {
        // Nothing in the app buys: only a test stores the purchase.
        RuntimeEnvironment.getApplication().getSharedPreferences("VideoMergerSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("purchaseFlag", true).commit();
        launch();
        assertNull(ActivityMainLauncher.interstitial);
    }

    @Test
    public void progressScreenShowsThePercentAndCancels() {
        // A created service instance exists, so cancelling on the progress screen has a running
        // service to close.
        ServiceVideoProcessing service = Robolectric.buildService(ServiceVideoProcessing.class).create().get();
        AppFlags.progressVal = 42;
        ActivityProgressShow screen = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
        TextView percent = screen.findViewById(R.id.txtProgress);
        // The percent shows on resume without waiting for the half-second refresh.
        assertEquals("42%", percent.getText().toString());
        AppFlags.progressVal = 57;
        // Advancing the main looper by one second runs the 500 ms refresh, which picks up the new
        // value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("57%", percent.getText().toString());

        screen.findViewById(R.id.btnCancel).performClick();

        assertTrue(AppFlags.isVideoDeleteConversionProgress);
        // Cancel should raise the flag, stop the service and close the screen.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void myCreationsListsExportsNewestFirst() throws Exception {
        ListView empty = Robolectric.buildActivity(ActivityMyCreations.class).setup().get().findViewById(R.id.listCreations);
        // Before the folder exists, listFiles returns null and the list is empty.
        assertEquals(0, empty.getAdapter().getCount());

        File exports = new File(storage, "CE_MergeVideos");
        exports.mkdirs();
        File older = new File(exports, "CE_Video_1.mp4");
        File newer = new File(exports, "CE_Video_2.mp4");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1000000);
        // The file with the later time, 2,000,000 ms, should come first, whatever its name.
        newer.setLastModified(2000000);

        ListView list = Robolectric.buildActivity(ActivityMyCreations.class).setup().get().findViewById(R.id.listCreations);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("CE_Video_2.mp4", list.getAdapter().getItem(0));
        assertEquals("CE_Video_1.mp4", list.getAdapter().getItem(1));
    }
}
