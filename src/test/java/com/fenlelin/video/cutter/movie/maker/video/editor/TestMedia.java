package com.fenlelin.video.cutter.movie.maker.video.editor;

import static org.junit.Assert.assertTrue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.function.BooleanSupplier;

/** Makes small media files with FFmpegFrameRecorder and reads exports back. */
final class TestMedia {

    static final int FPS = 15;
    static final int RATE = 44100;

    private TestMedia() {
    }

    /**
     * A green clip with a blue stripe along its left and right edges (an eighth of the width each),
     * with a 440 Hz tone, or silence where tone is false.
     */
    static File clip(File file, int width, int height, double seconds, boolean tone) throws Exception {
        file.getParentFile().mkdirs();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, 1);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setVideoBitrate(1000000);
        recorder.setFrameRate(FPS);
        recorder.setSampleRate(RATE);
        recorder.start();
        Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean stripe = x < width / 8 || x >= width - width / 8;
                int at = y * frame.imageStride + x * 3;
                pixels.put(at, (byte) (stripe ? 255 : 0)).put(at + 1, (byte) (stripe ? 0 : 255)).put(at + 2, (byte) 0);
            }
        }
        for (int i = 0; i < seconds * FPS; i++) {
            recorder.record(frame);
        }
        recorder.recordSamples(RATE, 1, samples(seconds, tone ? 0 : seconds));
        recorder.stop();
        recorder.release();
        return file;
    }

    /** A mono WAV file, silent until toneFrom seconds, then a 440 Hz tone. */
    static File music(File file, double seconds, double toneFrom) throws Exception {
        file.getParentFile().mkdirs();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1);
        recorder.setFormat("wav");
        recorder.setSampleRate(RATE);
        recorder.start();
        recorder.recordSamples(RATE, 1, samples(seconds, toneFrom));
        recorder.stop();
        recorder.release();
        return file;
    }

    private static ShortBuffer samples(double seconds, double toneFrom) {
        ShortBuffer samples = ShortBuffer.allocate((int) (seconds * RATE));
        for (int i = 0; i < samples.capacity(); i++) {
            samples.put(i, i < toneFrom * RATE ? 0 : (short) (10000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return samples;
    }

    /** The largest sample of the file's sound between two times in seconds. */
    static int loudness(File file, double from, double to) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.start();
        int loudest = 0;
        Frame frame;
        while ((frame = grabber.grabSamples()) != null) {
            double at = frame.timestamp / 1e6;
            if (at >= from && at < to) {
                ShortBuffer samples = (ShortBuffer) frame.samples[0];
                for (int i = 0; i < samples.limit(); i++) {
                    loudest = Math.max(loudest, Math.abs(samples.get(i)));
                }
            }
        }
        grabber.stop();
        grabber.release();
        return loudest;
    }

    /** The blue, green and red bytes of the video pixel at x, y of the frame shown at a time in seconds. */
    static int[] pixel(File file, double at, int x, int y) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.start();
        grabber.setVideoTimestamp((long) (at * 1e6));
        Frame frame = grabber.grabImage();
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        int offset = y * frame.imageStride + x * 3;
        int[] bgr = {pixels.get(offset) & 0xff, pixels.get(offset + 1) & 0xff, pixels.get(offset + 2) & 0xff};
        grabber.stop();
        grabber.release();
        return bgr;
    }

    /** Waits until the condition holds, failing after two minutes. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
