package com.fenlelin.video.cutter.movie.maker.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServiceVideoProcessingTest {

    private File storage;

    @Before
    public void setUp() {
        storage = Environment.getExternalStorageDirectory();
        AppFlags.VIDEO_DETAILS_LIST.clear();
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.progressVal = 0;
    }

    private ServiceVideoProcessing start(Intent intent) {
        ServiceController<ServiceVideoProcessing> controller =
                Robolectric.buildService(ServiceVideoProcessing.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private File export(Intent intent) throws Exception {
        ServiceVideoProcessing service = start(intent);
        TestMedia.waitFor(() -> shadowOf(service).isStoppedBySelf());
        return new File(AppFlags.strname);
    }

    private Intent exportIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class);
    }

    private Notification endNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void mergesClipsIntoOneSquareMpeg4() throws Exception {
        File first = TestMedia.clip(new File(storage, "clips/a.mp4"), 320, 180, 2, true);
        File second = TestMedia.clip(new File(storage, "clips/b.mp4"), 320, 180, 2, true);
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(first.getPath(), 0, 2000, 0, "#000000", true));
        AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(second.getPath(), 500, 1500, 0, "#000000", true));

        File output = export(exportIntent());

        assertEquals(new File(storage, "CE_MergeVideos"), output.getParentFile());
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(output);
        grabber.start();
        assertEquals(540, grabber.getImageWidth());
        assertEquals(540, grabber.getImageHeight());
        assertEquals(avcodec.AV_CODEC_ID_MPEG4, grabber.getVideoCodec());
        assertEquals(3.0, grabber.getLengthInVideoFrames() / grabber.getVideoFrameRate(), 0.3);
        grabber.stop();
        assertTrue(AppFlags.progressVal >= 90);

        Notification end = endNotification();
        assertEquals("Export Successful", end.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = shadowOf(end.contentIntent).getSavedIntent();
        assertEquals(ActivityMyCreations.class.getName(), opened.getComponent().getClassName());
    }
}
