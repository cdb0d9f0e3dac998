/*
 * Runs ServiceVideoProcessing under Robolectric on clips written by TestMedia and checks the
 * resulting file with FFmpegFrameGrabber. It covers the square MPEG-4 output and its length, the
 * three output types, sound and silence per clip, music, cancelling, unreadable input and
 * rotation. Every export goes through the shared AppFlags statics. The service is started, each
 * test waits until it stops itself, then reads AppFlags.strname and the notification with id 1.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreProvider;
import com.fenlelin.video.cutter.movie.maker.video.editor.mycreations.ActivityMyCreations;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServiceVideoProcessingTest {

    private File storage;

    @Before
    public void setUp() {
        // The statics persist between tests in one run, so the clip list, cancel flag and progress
        // are reset before each one.
        storage = Environment.getExternalStorageDirectory();
        AppFlags.VIDEO_DETAILS_LIST.clear();
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.progressVal = 0;
        // Registers a MediaStore provider so that the service's media calls have something to
        // answer them.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private ServiceVideoProcessing start(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<ServiceVideoProcessing> controller =
                Robolectric.buildService(ServiceVideoProcessing.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private File export(Intent intent) throws Exception {
        ServiceVideoProcessing service = start(intent);
        // The export runs off the test thread; the test waits until the service stops itself,
        // which it is expected to do on success, failure and cancel alike.
        TestMedia.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The output path is taken from the shared static the service sets, not from a return
        // value.
        return new File(AppFlags.strname);
    }

    private Intent exportIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class);
    }

    private Notification endNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification posted under id 1 is read; the tests expect the final success or
        // cancel text there.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void mergesClipsIntoOneSquareMpeg4() throws Exception {
        File first = TestMedia.clip(new File(storage, "clips/a.mp4"), 320, 180, 2, true);
        File second = TestMedia.clip(new File(storage, "clips/b.mp4"), 320, 180, 2, true);
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(first.getPath(), 0, 2000, 0, "#000000", true));
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(second.getPath(), 500, 1500, 0, "#000000", true));

        File output = export(exportIntent());

        // The clips last 2000 ms and 1000 ms (500 to 1500), so the merged video should last about
        // 3.0 seconds, within 0.3. It should be a 540×540 MPEG-4 file in CE_MergeVideos.
        assertEquals(new File(storage, "CE_MergeVideos"), output.getParentFile());
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(output);
        grabber.start();
        assertEquals(540, grabber.getImageWidth());
        assertEquals(540, grabber.getImageHeight());
        assertEquals(avcodec.AV_CODEC_ID_MPEG4, grabber.getVideoCodec());
        assertEquals(3.0, grabber.getLengthInVideoFrames() / grabber.getVideoFrameRate(), 0.3);
        grabber.stop();
        // Progress is expected to reach at least 90 once the export has finished.
        assertTrue(AppFlags.progressVal >= 90);

        Notification end = endNotification();
        assertEquals("Export Successful", end.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = shadowOf(end.contentIntent).getSavedIntent();
        // Tapping the end notification should open the list of exported videos.
        assertEquals(ActivityMyCreations.class.getName(), opened.getComponent().getClassName());
    }

    // Magenta reads the same whether the host's bitmaps hold their bytes as RGBA, as a device's do,
    // or as BGRA.
    private static boolean isMagenta(int[] bgr) {
        return bgr[2] > 180 && bgr[1] < 80 && bgr[0] > 180;
    }

    private static boolean isGreen(int[] bgr) {
        // Green is index 1 in either byte order, so this check is unaffected by the host's channel
        // order.
        return bgr[1] > 180 && bgr[2] < 80 && bgr[0] < 80;
    }

    private static boolean isBlue(int[] bgr) {
        return bgr[0] > 180 && bgr[1] < 80 && bgr[2] < 80;
    }

    @Test
    public void outputTypesPadCropOrKeepTheFrame() throws Exception {
        // Green frames with blue stripes at the left and right edges, one clip per output type.
        File clip = TestMedia.clip(new File(storage, "clips/wide.mp4"), 320, 180, 1, true);
        // Each clip lasts one second, so the times 0.5, 1.5 and 2.5 sample the middle of the type
        // 0, 1 and 2 segments.
        for (int type = 0; type < 3; type++) {
            AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(clip.getPath(), 0, 1000, type, "#FF00FF", true));
        }

        File output = export(exportIntent());

        // 0: the wide frame sits on a magenta square, its stripes at the sides.
        assertTrue(isMagenta(TestMedia.pixel(output, 0.5, 270, 20)));
        // The pixel calls take a time in seconds and then x and y in the 540-pixel square: (270,
        // 20) is near the top centre and (10, 270) near the left edge's middle.
        assertTrue(isBlue(TestMedia.pixel(output, 0.5, 10, 270)));
        assertTrue(isGreen(TestMedia.pixel(output, 0.5, 270, 270)));
        // 1: the centred square, without the stripes.
        assertTrue(isGreen(TestMedia.pixel(output, 1.5, 270, 20)));
        assertTrue(isGreen(TestMedia.pixel(output, 1.5, 10, 270)));
        // 2: the whole frame as it is.
        assertTrue(isGreen(TestMedia.pixel(output, 2.5, 270, 20)));
        assertTrue(isBlue(TestMedia.pixel(output, 2.5, 10, 270)));
    }

    @Test
    public void clipsKeepTheirSoundOrGetSilence() throws Exception {
        // All three segments cut the same clip: 0 to 1000 with sound, 1000 to 2000 without, and 0
        // to 1000 with sound again, giving an output of three seconds.
        File clip = TestMedia.clip(new File(storage, "clips/tone.mp4"), 320, 180, 2, true);
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(clip.getPath(), 0, 1000, 0, "#000000", true));
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(clip.getPath(), 1000, 2000, 0, "#000000", false));
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(clip.getPath(), 0, 1000, 0, "#000000", true));

        File output = export(exportIntent());

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(output);
        grabber.start();
        assertTrue(grabber.hasAudio());
        grabber.stop();
        // Loudness is sampled inside each second, away from the joins: 0.1 to 0.9, 1.1 to 1.9 and
        // 2.1 to 2.9.
        assertTrue(TestMedia.loudness(output, 0.1, 0.9) > 5000);
        assertTrue(TestMedia.loudness(output, 1.1, 1.9) < 100);
        // The silence lasts as long as the second clip, though that clip starts late in its source.
        assertTrue(TestMedia.loudness(output, 2.1, 2.9) > 5000);
    }

    @Test
    public void musicStartsAtItsPositionAndLoops() throws Exception {
        // The clip is built with its final argument false, unlike the other tests, so any loud
        // span must come from the music.
        File clip = TestMedia.clip(new File(storage, "clips/quiet.mp4"), 320, 180, 2, false);
        // One second of music: silent for half a second, then the tone.
        File music = TestMedia.music(new File(storage, "music/song.wav"), 1, 0.5);
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(clip.getPath(), 0, 2000, 0, "#000000", true));
        // The extras name the music file, a start offset of 500 ms and isOrignalSound false.
        Intent intent = exportIntent()
                .putExtra("audioUri", music.getPath())
                .putExtra("musicPosition", 500)
                .putExtra("isOrignalSound", false);

        File output = export(intent);

        // Starting at 500 ms skips the silent half, so the tone is heard at once. The loud span
        // near the end of the two-second clip shows the music keeps playing past its one-second
        // length.
        assertTrue(TestMedia.loudness(output, 0.05, 0.45) > 5000);
        assertTrue(TestMedia.loudness(output, 1.55, 1.95) > 5000);
    }

    @Test
    public void cancelStopsTheExportAndDeletesItsFile() throws Exception {
        // A four-second clip gives the export enough frames to be caught part way through.
        File clip = TestMedia.clip(new File(storage, "clips/long.mp4"), 320, 180, 4, true);
        File music = TestMedia.music(new File(storage, "music/song.wav"), 1, 0);
        // A clip with its own sound, one to be filled with silence, and one under music.
        boolean[] ownSound = {true, false, true};
        Intent[] intents = {exportIntent(), exportIntent(), exportIntent().putExtra("audioUri", music.getPath())};
        for (int i = 0; i < intents.length; i++) {
            AppFlags.VIDEO_DETAILS_LIST.clear();
            AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(clip.getPath(), 0, 4000, 0, "#000000", ownSound[i]));
            // Progress is reset each round, since the check below relies on it not having reached
            // 100.
            AppFlags.progressVal = 0;

            ServiceVideoProcessing service = start(intents[i]);
            // Cancelling only after the first frame is processed makes sure the export is really
            // under way.
            TestMedia.waitFor(() -> ServiceVideoProcessing.processingFrame > 0);
            AppFlags.isVideoDeleteConversionProgress = true;
            TestMedia.waitFor(() -> shadowOf(service).isStoppedBySelf());

            assertTrue(AppFlags.progressVal < 100);
            // The partly written file is expected to be deleted, and the notification text is
            // expected to report the cancel.
            assertTrue(!new File(AppFlags.strname).exists());
            assertEquals("Exporting video Cancel", endNotification().extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void aDamagedClipEndsAndTheExportGoesOn() throws Exception {
        File clip = TestMedia.clip(new File(storage, "clips/good.mp4"), 320, 180, 1, true);
        File damaged = new File(storage, "clips/damaged.mp4");
        // 4096 bytes with no video header make a file FFmpeg cannot open.
        Files.write(damaged.toPath(), new byte[4096]);
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(clip.getPath(), 0, 1000, 0, "#000000", true));
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(damaged.getPath(), 0, 1000, 0, "#000000", true));

        File output = export(exportIntent());

        assertEquals("Export Successful", endNotification().extras.getString(Notification.EXTRA_TEXT));
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(output);
        grabber.start();
        // Only the good one-second clip should reach the output; the damaged one adds no frames
        // but does not fail the export.
        assertEquals(1.0, grabber.getLengthInVideoFrames() / grabber.getVideoFrameRate(), 0.3);
        grabber.stop();
    }

    @Test
    public void anExportThatCannotBeWrittenStops() throws Exception {
        File damaged = new File(storage, "clips/damaged.mp4");
        damaged.getParentFile().mkdirs();
        Files.write(damaged.toPath(), new byte[4096]);
        File clip = TestMedia.clip(new File(storage, "clips/good.mp4"), 320, 180, 1, true);
        // A file where the output folder belongs, then a first clip that cannot be read.
        File folder = new File(storage, "CE_MergeVideos");
        // A plain file named CE_MergeVideos stands where the output folder should be created.
        assertTrue(folder.createNewFile());
        for (File first : new File[]{clip, damaged}) {
            AppFlags.VIDEO_DETAILS_LIST.clear();
            AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(first.getPath(), 0, 1000, 0, "#000000", true));

            export(exportIntent());

            assertEquals("Exporting video Cancel", endNotification().extras.getString(Notification.EXTRA_TEXT));
            // Deleting it after the first round means the second round, whose first clip is the
            // damaged file, fails only because that clip cannot be read.
            folder.delete();
        }
    }

    @Test
    public void rotationMetadataTurnsTheFrame() throws Exception {
        File clip = TestMedia.clip(new File(storage, "clips/turned.mp4"), 320, 180, 1, true);
        // Robolectric's metadata shadow reports a 90-degree rotation for this path, which the
        // service is expected to read.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(clip.getPath(), 0, 1000, 0, "#FF00FF", true));

        File output = export(exportIntent());

        // Turned upright, the frame is padded at its sides and its stripes lie at the top and bottom.
        assertTrue(isMagenta(TestMedia.pixel(output, 0.5, 20, 270)));
        // After turning, the 320×180 frame stands upright, so the padding is at the left and right
        // and the blue stripes meet the top.
        assertTrue(isBlue(TestMedia.pixel(output, 0.5, 270, 10)));
    }

    @Test
    public void framesWithAShortSideOf720OrMoreAreScaledDown() throws Exception {
        // getHeightWidth is called directly on a bare instance, without starting the service; it
        // sets the public newW and newH.
        ServiceVideoProcessing service = new ServiceVideoProcessing();
        service.getHeightWidth(TestMedia.clip(new File(storage, "clips/hd.mp4"), 1280, 720, 0.2, true).getPath());
        // A 1280×720 frame has a short side of 720, so it is scaled by 0.75 to 960×540.
        assertEquals(960, service.newW);
        assertEquals(540, service.newH);
        service.getHeightWidth(TestMedia.clip(new File(storage, "clips/tall.mp4"), 720, 1280, 0.2, true).getPath());
        assertEquals(540, service.newW);
        // The portrait 720×1280 frame is scaled the same way, to 540×960, so the short side ends
        // at 540 whichever way up the frame is.
        assertEquals(960, service.newH);
        service.getHeightWidth(TestMedia.clip(new File(storage, "clips/small.mp4"), 640, 360, 0.2, true).getPath());
        assertEquals(640, service.newW);
        // 640×360 has a short side below 720 and keeps its size.
        assertEquals(360, service.newH);
    }
}
