/*
 * Exports the clips in AppFlags.VIDEO_DETAILS_LIST as one square MP4 from a foreground
 * IntentService that holds a partial wake lock. An ImageGrabber thread decodes each clip in list
 * order, scales and rotates its frames, and passes them through the 12-slot IPLBuffer queue, each
 * tagged with an output and a source timestamp. onHandleIntent takes each frame, pads, crops or
 * keeps it according to the clip's output type, and records it at its output timestamp. A second
 * pass then adds sound to each clip, either the clip's own audio or a filler track, and an
 * optional music file from the intent is looped over the whole recording. State is shared through
 * static fields and AppFlags; the frame and audio loops check
 * AppFlags.isVideoDeleteConversionProgress, and if it is still set at the end the output file is
 * deleted before the media scan, the result notification and releaseResource.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fenlelin.video.cutter.movie.maker.video.editor.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvCopy;
import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvRect;
import static org.bytedeco.opencv.global.opencv_core.cvSetImageROI;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BGR2RGBA;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

public class ServiceVideoProcessing extends IntentService {
    /**
     * Output-timeline timestamp of the last recorded frame; the progress percentage is this value
     * over totalVideoTime.
     */
    public static long processingFrame = 0;
    /**
     * Set by every constructor call, so serviceClose reaches the newest instance.
     */
    public static ServiceVideoProcessing serviceObj;
    /**
     * Last computed export percentage.
     */
    static int progressPercent = 0;
    /**
     * Sum over all clips of end minus start, scaled by 1000, fixed before recording starts.
     */
    static long totalVideoTime = 0;
    static long totalTime = 0;
    /**
     * Single output shared by the video, clip audio, filler and music passes; prepareRecorder
     * starts it and releaseResource stops it.
     */
    public FFmpegFrameRecorder recorder;
    /**
     * Per-clip decoder used only by the ImageGrabber thread; a new one is opened for each clip and
     * stopped after it.
     */
    public FFmpegFrameGrabber imageGrabber;
    /**
     * Decoder for the music or filler track; it is closed and reopened at the start of each
     * looping pass.
     */
    public FFmpegFrameGrabber soundGrabber;
    Thread grabberThread;
    /**
     * Bounded hand-off between the ImageGrabber thread and the recording loop.
     */
    IPLBuffer iplBuffer;
    /**
     * orientation holds the current clip's rotation metadata and keeps the previous clip's value
     * when reading it fails.
     */
    int imageWidth, imageHeight, orientation;

    /**
     * Used only while summing clip lengths into totalTime.
     */
    long max, min;
    File dir;
    /**
     * inputAudioFile starts as the music path from the intent; fillBlankAudio overwrites it with
     * the filler path and then sets it to null.
     */
    String outputVideoFile, fname, inputAudioFile;
    /**
     * Start offset into the music, compared as musicPosition * 1000 against the grabber's
     * timestamps.
     */
    int musicPosition = 0;
    /**
     * Side of the square output frame, and the target for the shorter side when getHeightWidth
     * scales a large source.
     */
    int dimension = 540;
    PowerManager.WakeLock wakeLock;
    boolean isSet = false;
    /**
     * oldW/oldH are the current clip's decoded size and newW/newH the size ImageGrabber scales it
     * to; they differ only when the shorter side is at least 720.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    boolean isOriginalSound = false;
    /**
     * prevProgress is the highest percentage published to AppFlags.progressVal; progressTemp
     * counts frames between early nudges.
     */
    int progressTemp = 0, prevProgress = 0;
    /**
     * Per-clip frame layout: 0 pads to a square, 1 crops to a square, 2 keeps the frame unchanged.
     */
    int outputType = 0;
    /**
     * Padding color for output type 0, read with Color.parseColor.
     */
    String colorFinal = "#000000";
    /**
     * Frame about to be recorded; cropSquareImage writes its result here instead of returning it.
     */
    IplImage frameImage = null;
    /**
     * One entry per clip, in list order: the recorder timestamp after that clip's last video
     * frame.
     */
    List<Long> recorderTimeStamp = new ArrayList<Long>();

    /**
     * Resets the static progress state, which outlives instances, and publishes this instance
     * through serviceObj.
     */
    public ServiceVideoProcessing() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        serviceObj = this;
        progressPercent = 0;
        AppFlags.vidProcess = 0;
        recorderTimeStamp.clear();
    }

    /**
     * Promotes the service to the foreground with a notification that opens ActivityProgressShow,
     * then lets IntentService queue the intent for onHandleIntent on its worker thread.
     */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this,
                ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Notification notification = new Notification.Builder(this)
                .setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Merge Videos").setContentText("Exporting Video...")
                .getNotification();
        // The ongoing notification uses id 4531; the result notifications use id 1, so they are
        // separate entries.
        startForeground(4531, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the whole export on the IntentService worker thread: the video pass, the per-clip sound
     * pass, the music pass, then cleanup and the result notification.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial lock keeps the CPU awake for the whole export, also with the screen off;
        // releaseResource releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MergeVideo");

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // isVideoConversionProgress marks a running export; fillBlankAudio keeps looping only
        // while it stays true.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        // Extras: audioUri is the optional music path, musicPosition the start offset into it, and
        // isOrignalSound whether clips flagged with audio keep their own sound.
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        isOriginalSound = intent.getBooleanExtra("isOrignalSound", true);

        // Converts each processed IplImage back into a Frame for the recorder.
        OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();

        AppFlags.strVidPath = AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath();

        // The music grabber must be open before prepareRecorder, which then takes the output's
        // audio channel count from it.
        if (null != inputAudioFile) {
            prepareSoundGrabber();
        }
        prepareRecorder();

        // Example: clips with start and end 2000–7000 and 0–10000 add 5,000,000 and 10,000,000, so
        // totalTime is 15,000,000.
        for (int pos = 0; pos < AppFlags.VIDEO_DETAILS_LIST.size(); pos++) {
            min = AppFlags.VIDEO_DETAILS_LIST.get(pos).getStartTime();
            max = AppFlags.VIDEO_DETAILS_LIST.get(pos).getEndTime();
            min *= 1000;
            max *= 1000;
            totalTime += max - min;
        }
        totalVideoTime = totalTime;
        // The producer starts only once the recorder exists and runs alongside the loop below,
        // which consumes its frames.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        IplImageWithInfo ipl = null;
        // Walks the clips in the same order as ImageGrabber, so the outputType and colorFinal set
        // here apply to the frames of that clip taken from the queue.
        for (int posV = 0; posV < AppFlags.VIDEO_DETAILS_LIST.size(); posV++) {
            outputType = AppFlags.VIDEO_DETAILS_LIST.get(posV).getOutputType();
            colorFinal = AppFlags.VIDEO_DETAILS_LIST.get(posV).getBgColor();
            garbageCollectMethod();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e1) {
            }
            // Source-time window of the clip; the loop ends when a taken entry's source timestamp
            // reaches endTime, as the clipEndTime entry that ImageGrabber queues after a grab
            // error does.
            long localPlayTime = AppFlags.VIDEO_DETAILS_LIST.get(posV).getStartTime() * 1000L;
            long endTime = AppFlags.VIDEO_DETAILS_LIST.get(posV).getEndTime() * 1000L;
            // Counts consecutive null-image entries; ten in a row end this clip, which matches the
            // producer stopping the clip after its tenth.
            int nullCounter = 0;
            while (localPlayTime < endTime) {
                frameImage = null;
                // A cancel ends this clip's loop, and every later clip's loop ends at once because
                // the flag stays set.
                if (!AppFlags.isVideoDeleteConversionProgress) {
                    try {
                        // Each frame waits at least 20 ms, so a 300-frame clip takes at least 6 s.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    try {
                        try {
                            // Blocks until ImageGrabber queues an entry; an interruption is caught
                            // below and the loop tries again.
                            ipl = iplBuffer.get();
                            if (ipl.iplImage != null) {
                                nullCounter = 0;
                                localPlayTime = ipl.sourceTimestamp;
                                // Places the frame on the joined timeline; the recorder's
                                // timestamp after a clip's last frame is what recorderTimeStamp
                                // stores.
                                recorder.setTimestamp(ipl.timeStamp);
                                // With 0, the frame is padded to a square in colorFinal and scaled
                                // to dimension. With 1, the centered square is cropped;
                                // cropSquareImage writes it into frameImage instead of returning
                                // it. With 2, the frame is recorded unchanged.
                                if (outputType == 0) {
                                    frameImage = createSquaredBitmap(ipl.iplImage, dimension,dimension);
                                } else if (outputType == 1) {
                                    cropSquareImage(ipl.iplImage);
                                } else if (outputType == 2) {
                                    frameImage = ipl.iplImage;
                                }
                                // The source image and the processed image are both released after
                                // recording, since IplImage memory is native.
                                recorder.record(grabberConverter.convert(frameImage));
                                ipl.iplImage.release();
                                frameImage.release();
                                processingFrame = ipl.timeStamp;
                            } else if (++nullCounter >= 10) {
                                break;
                            } else {
                                localPlayTime = ipl.sourceTimestamp;
                            }
                            // Example: processingFrame 3,000,000 of totalVideoTime 15,000,000
                            // gives 20.0, so progressPercent becomes 20.
                            double temp = (processingFrame * 100.0)
                                    / totalVideoTime;
                            double progress = 0.0;
                            try {
                                // Rounds to one decimal through text; String.format uses the
                                // default locale, and where that writes a decimal comma
                                // parseDouble throws and the catch truncates temp instead.
                                progress = Double.parseDouble(String
                                        .format("%.1f", temp));
                            } catch (Exception e) {
                                progress = (int) temp;
                            }
                            AppFlags.vidProcess = 0;
                            progressPercent = (int) progress;
                            // progressVal only rises: it is written only when the new value is at
                            // least the highest one written so far.
                            if (prevProgress <= progressPercent) {
                                AppFlags.progressVal = progressPercent;
                                prevProgress = progressPercent;
                            }
                            progressTemp++;
                            // Every 50 frames, while both values are below 8, prevProgress and
                            // progressPercent step up by one; progressVal follows only when a
                            // later computed percentage reaches prevProgress.
                            if (progressTemp == 50) {
                                if (prevProgress < 8 && progressPercent < 8) {
                                    prevProgress++;
                                    progressPercent = prevProgress;
                                }
                                progressTemp = 0;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            garbageCollectMethod();
                        }
                    } catch (FrameRecorder.Exception e) {
                        // After a recording error the source image is released and the loop moves
                        // on to the next entry.
                        if (ipl.iplImage != null) {
                            ipl.iplImage.release();
                        }
                        e.printStackTrace();
                        garbageCollectMethod();
                    } finally {
                        // Also true at 0 percent, so a collection is requested after every frame
                        // until progress first reaches 1.
                        if (progressPercent % 8 == 0) {
                            garbageCollectMethod();
                        }
                    }
                } else {
                    break;
                }
            }
            // Added even when the clip's loop ended early, keeping one entry per clip; without a
            // recorder the entry is 0.
            recorderTimeStamp.add(null == recorder ? 0 : recorder.getTimestamp());
            garbageCollectMethod();
        }
        // Sound pass: a clip with the audio flag gets its own audio when isOrignalSound is true
        // and nothing otherwise, and any other clip gets filler from fillBlankAudio.
        for (int j = 0; j < AppFlags.VIDEO_DETAILS_LIST.size(); j++) {
            if (AppFlags.VIDEO_DETAILS_LIST.get(j).getAudioFlag()) {
                try {
                    if (isOriginalSound && !AppFlags.isVideoDeleteConversionProgress) {
                        // A new grabber on the clip's own file provides its audio.
                        FFmpegFrameGrabber ffmpegGrabberAudio = new FFmpegFrameGrabber(AppFlags.VIDEO_DETAILS_LIST.get(j).getVideoPath());

                        try {
                            ffmpegGrabberAudio.start();
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            long startTime = AppFlags.VIDEO_DETAILS_LIST.get(j).getStartTime() * 1000L;
                            // Seeks only for a positive start; a failed seek is ignored.
                            if (startTime != 0
                                    && startTime > 0) {
                                ffmpegGrabberAudio.setTimestamp(startTime);
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        // Upper bound on the source timestamp. For a first clip cut at 2000–7000,
                        // recorderTimeStamp holds about 5,000,000 and the seek lands near
                        // 2,000,000, so the bound is about 7,000,000, the same as ffmpegEndTime.
                        long ffmpegVideoTimestamp = recorderTimeStamp.get(j) + ffmpegGrabberAudio.getTimestamp();
                        long ffmpegTotalDuration = ffmpegGrabberAudio.getLengthInTime();

                        long ffmpegEndTime = AppFlags.VIDEO_DETAILS_LIST.get(j).getEndTime() * 1000L;

                        // Any exception from grabbing or recording ends this clip's audio without
                        // being reported.
                        try {
                            while (true) {
                                if (ffmpegGrabberAudio.getTimestamp() <= ffmpegVideoTimestamp
                                        && ffmpegGrabberAudio.getTimestamp() < ffmpegTotalDuration
                                        && ffmpegGrabberAudio.getTimestamp() <= ffmpegEndTime
                                        && !AppFlags.isVideoDeleteConversionProgress) {
                                    Frame ftemp = ffmpegGrabberAudio.grabFrame();
                                    // Only frames without an image, the audio frames, are
                                    // recorded; vidProcess 1 marks the audio stage.
                                    if (ftemp.image == null) {
                                        recorder.record(ftemp);
                                        AppFlags.vidProcess = 1;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            ffmpegGrabberAudio.stop();
                            ffmpegGrabberAudio.release();
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {

                }
            } else {
                // The clip's length on the output timeline, from its own and the previous entry.
                long clipDuration = recorderTimeStamp.get(j) - (j > 0 ? recorderTimeStamp.get(j - 1) : 0);
                long clipEndTime = AppFlags.VIDEO_DETAILS_LIST.get(j).getEndTime() * 1000L;

                // Example: with recorderTimeStamp entries of 5,000,000 and 12,000,000, the second
                // clip gets up to 7,000,000 of filler, also capped by its end time.
                fillBlankAudio(clipDuration, clipEndTime);
            }
        }
        // Music over the whole recording; it runs only if inputAudioFile is still set after the
        // sound pass.
        if (null != inputAudioFile) {
            try {
                // timestamp reached after skipping to the chosen music position
                long firstAudioTimestamp = 0;
                long playedAudioDuration = 0;
                long tempSoundGrabberTimestamp;
                long targetDuration = 0;
                long soundDuration = 0;
                int nullCounter = 0;
                boolean first = true;
                // Each pass reopens the music file and plays it again, looping the track until the
                // played length covers the recording. Example: a 60 s track started at 5 s over a
                // 120 s recording plays 55 s, then 55 s, then about 10 s. A pass that plays
                // nothing, after a cancel or from a position past the track end, ends the loop.
                do {
                    // Closing and reopening the grabber rewinds the track to its start for each
                    // pass.
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                garbageCollectMethod();
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        prepareSoundGrabber();
                    }
                    // Discards frames until the timestamp reaches the offset; more than ten null
                    // frames in a row end the skip. Example: musicPosition 5000 skips up to
                    // 5,000,000.
                    if (musicPosition > 0) {
                        nullCounter = 0;
                        firstAudioTimestamp = 0;
                        while (musicPosition * 1000 > firstAudioTimestamp) {
                            Frame audFrame = soundGrabber.grabFrame();
                            firstAudioTimestamp = soundGrabber.getTimestamp();
                            if (audFrame != null) {
                                nullCounter = 0;
                            } else if (++nullCounter > 10) {
                                break;
                            }
                        }
                    }

                    // Set once: the track length, and the recording length reached after the video
                    // and sound passes, which every pass fills toward.
                    if (first) {
                        soundDuration = soundGrabber.getLengthInTime();
                        targetDuration = recorder.getTimestamp();
                        first = false;
                    }
                    nullCounter = 0;
                    // Only the part of this pass after the skipped offset counts toward
                    // targetDuration; a third exception of another kind ends the pass.
                    while (playedAudioDuration
                            + soundGrabber.getTimestamp() - firstAudioTimestamp <= targetDuration
                            && soundGrabber.getTimestamp() < soundDuration
                            && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            Frame soundFrame = soundGrabber.grabFrame();
                            if (soundFrame.image == null) {
                                recorder.record(soundFrame);
                            }
                        } catch (FrameRecorder.Exception e) {
                            // A recording or decoding error calls releaseResource, which stops the
                            // recorder and clears the flags, before leaving the pass.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;

                        } catch (Exception e) {
                            if (++nullCounter > 2) {
                                break;
                            }
                        }
                    }
                    tempSoundGrabberTimestamp = soundGrabber.getTimestamp();
                    // Adds the length played in this pass, measured from the skipped offset.
                    playedAudioDuration += tempSoundGrabberTimestamp - firstAudioTimestamp;
                } while (playedAudioDuration <= targetDuration && tempSoundGrabberTimestamp > firstAudioTimestamp);
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The cancel flag is read here, before releaseResource clears it, so a cancelled
            // export deletes its output file.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            // Releases the frames the consumer left in the queue after a cancel.
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;
        try {
            // The scan callback also clears isVideoConversionProgress.
            scanMediaCard();
        } catch (Exception e) {

        }
        // The message has to be chosen here, because releaseResource below clears the cancel flag.
        String message = "Export Successful";
        if (AppFlags.isVideoDeleteConversionProgress) {
            message = "Exporting video Cancel";
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Merge Videos")
                .setContentText(message);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under id 1, then posted again below under the same id, which replaces it with an
        // entry that cancels itself on tap and opens ActivityMyCreations.
        mNotifyMgr.notify(1, mBuilder.build());

        mBuilder.setContentText(message).setProgress(0, 0, false);

        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, ActivityMyCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(ActivityMainLauncher.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyMgr.notify(1, mBuilder.build());
        // Stops the recorder, which finishes the output, releases the wake lock and the music
        // grabber, and clears the flags.
        releaseResource();
        try {
            // Scans again now that the recorder has been stopped.
            scanMediaCard();
        } catch (Exception e) {

        }
    }

    /**
     * Output is a dimension-sized square MP4 at 30 fps and 3,500,000 bit/s. The file is named by
     * the current time in milliseconds, and the path is kept in AppFlags.strname for the cancel
     * path.
     */
    private void prepareRecorder() {
        String dirPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/CE_MergeVideos";
        dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_"
                + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;
        FFmpegFrameGrabber firstVideoGrabber = null;
        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            // Opens the first clip only to read one frame and its audio channel count; the finally
            // block closes it.
            firstVideoGrabber = new FFmpegFrameGrabber(AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath());
            firstVideoGrabber.start();
            IplImage temp = converter.convert(firstVideoGrabber.grab());
            // Keeps grabbing until a frame converts to an image, passing over leading audio
            // frames.
            while (temp == null) {
                temp = converter.convert(firstVideoGrabber.grab());
            }
            imageWidth = dimension;
            imageHeight = dimension;
            // The audio channel count comes from the first clip, or from the music file when one
            // was given.
            if (null == inputAudioFile) {
                recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth,
                        imageHeight, firstVideoGrabber.getAudioChannels());
            } else {
                recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth,
                        imageHeight, soundGrabber.getAudioChannels());
            }
            // Routes FFmpeg's native log output to javacv's logging.
            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3500000);
            recorder.setFrameRate(30.0);
            recorder.start();

        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // Without a started recorder the export ends as a cancelled one.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;

        } finally {
            // The first clip's grabber is closed in every case, including after a failed start.
            try {
                firstVideoGrabber.stop();
                firstVideoGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the decoder for one clip; a start failure is only printed, and the field keeps the
     * grabber that was not started.
     */
    private void prepareImageGrabber(String inputFile) {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e1) {
            e1.printStackTrace();

        }
    }

    /**
     * Releases the wake lock, the music grabber and the recorder, then clears the shared flags,
     * including the cancel flag. Error paths in the audio passes reach it, as does the normal end.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (null != inputAudioFile) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            garbageCollectMethod();
            try {
                if (null != recorder) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }
        } catch (FrameGrabber.Exception e) {

        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.vidProcess = 0;
    }

    /**
     * Adds the output file to the media store; the callback clears isVideoConversionProgress when
     * the scan finishes.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Opens inputAudioFile; a start failure is only printed, and the field keeps the grabber that
     * was not started.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);

            soundGrabber.start();
        } catch (FrameGrabber.Exception e1) {
            e1.printStackTrace();

        }
    }

    /**
     * Stops the most recently constructed instance; serviceObj is null until the first
     * construction.
     */
    public static void serviceClose() {
        serviceObj.stopSelf();
    }

    /**
     * Blocking queue of at most 12 frames: put waits while it is full, so the producer stays at
     * most 12 frames ahead, and get waits while it is empty.
     */
    private class IPLBuffer {

        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = null;

        public IPLBuffer() {
            queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
        }

        public void put(IplImageWithInfo ipl) throws InterruptedException {
            queue.put(ipl);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Drains only the entries present when called, releasing each native image; take does not
         * block because each counted entry is already queued.
         */
        public void releaseQueue() {
            for (int count = queue.size(); count > 0; count--) {
                try {
                    IplImageWithInfo element = queue.take();
                    if (element.iplImage != null) {
                        element.iplImage.release();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * timeStamp is the frame's position on the joined output timeline. sourceTimestamp is the
     * source timestamp inside the clip, which the consumer compares with the clip end.
     */
    private class IplImageWithInfo {
        IplImage iplImage;
        long timeStamp;
        long sourceTimestamp;

        public IplImageWithInfo(IplImage iplImage, long timeStamp,
                                long sourceTimestamp) {

            this.iplImage = iplImage;
            this.timeStamp = timeStamp;
            this.sourceTimestamp = sourceTimestamp;
        }
    }

    /**
     * Producer that decodes every clip in list order and queues each video frame with its output
     * and source timestamps, stopping early on a cancel.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer mIplBuffer) {
            this.iplBuffer = mIplBuffer;
        }

        @Override
        public void run() {
            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
            Frame grabbedImage = null;
            long absoluteDurationStart = 0;
            long totalDuration = 0;
            long timeStamp = 0;
            IplImage resizedImage = null;
            for (int posVideo = 0; posVideo < AppFlags.VIDEO_DETAILS_LIST.size(); posVideo++) {
                // Sets oldW/oldH and the scaled newW/newH for this clip.
                getHeightWidth(AppFlags.VIDEO_DETAILS_LIST.get(posVideo).getVideoPath());
                // Rotation metadata is read only on API 17 and later; otherwise orientation keeps
                // its current value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        final MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                        metadata.setDataSource(AppFlags.VIDEO_DETAILS_LIST.get(posVideo).getVideoPath());
                        String extractedOrientation = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        metadata.release();
                        orientation = Short.parseShort(extractedOrientation);
                    } catch (Exception e) {
                    }
                }
                prepareImageGrabber(AppFlags.VIDEO_DETAILS_LIST.get(posVideo).getVideoPath());
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();

                }
                try {
                    // Seeks only to a positive clip start; any seek error is ignored and decoding
                    // starts wherever the grabber stands.
                    long startTimeStamp = AppFlags.VIDEO_DETAILS_LIST.get(posVideo).getStartTime() * 1000L;
                    if (startTimeStamp != 0) {
                        if (startTimeStamp > 0) {
                            imageGrabber.setTimestamp(startTimeStamp);
                        }
                    }
                } catch (Exception e) {
                }
                long clipStartTime = AppFlags.VIDEO_DETAILS_LIST.get(posVideo).getStartTime() * 1000L;
                long clipEndTime = AppFlags.VIDEO_DETAILS_LIST.get(posVideo).getEndTime() * 1000L;
                // timeStamp tracks the last video frame's source time; the loop ends once it
                // reaches clipEndTime.
                timeStamp = clipStartTime;
                int nullCounter = 0;
                while (timeStamp < clipEndTime) {
                    if (!AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            try {
                                try {
                                    // A grab error gets one retry. A second error leaves through
                                    // the outer catch, which ends the clip with a final entry.
                                    grabbedImage = imageGrabber.grab();
                                } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                                    grabbedImage = imageGrabber.grab();
                                }
                                if (null != grabbedImage) {
                                    // audio frames are skipped here
                                    if (grabbedImage.audioChannels <= 0) {
                                        IplImage interMediateImage = grabberConverter.convert(grabbedImage);
                                        // Scales only when getHeightWidth chose a smaller size.
                                        if (interMediateImage != null
                                                && (oldH != newH
                                                || oldW != newW)) {
                                            // Example: a 1080x1920 source is scaled to 540x960
                                            // before rotation.
                                            resizedImage = IplImage.create(newW, newH,
                                                    interMediateImage.depth(), interMediateImage.nChannels());
                                            cvResize(interMediateImage, resizedImage);
                                            interMediateImage = resizedImage;
                                        }
                                        // The output timestamp is the offset inside the clip plus
                                        // the lengths of earlier clips, and frames before the
                                        // start clamp to offset 0. A clip cut at 2000–7000 maps to
                                        // 0–5,000,000, so the next clip starts near 5,000,000.
                                        timeStamp = imageGrabber.getTimestamp();
                                        totalDuration = timeStamp - clipStartTime;
                                        if (totalDuration < 0) {
                                            totalDuration = 0;
                                        }
                                        if (interMediateImage != null) {
                                            // rotate the frame according to the video's rotation metadata
                                            IplImage rotatedImage = IplImage.create(interMediateImage.height(),
                                                    interMediateImage.width(), interMediateImage.depth(),
                                                    interMediateImage.nChannels());
                                            // A transpose followed by a flip around the vertical
                                            // axis (code 1) turns the frame 90° clockwise; with
                                            // code 0, used for 270, it turns the frame 90°
                                            // counter-clockwise.
                                            cvTranspose(interMediateImage, rotatedImage);
                                            if (orientation != 270) {
                                                cvFlip(rotatedImage, rotatedImage, 1);
                                            } else {
                                                cvFlip(rotatedImage, rotatedImage, 0);
                                            }
                                            // For 0 and 180 a second transpose and flip follow:
                                            // for 0 it undoes the first turn, and for 180 it adds
                                            // a second clockwise turn, giving 180°. Any other
                                            // value is handled like 90.
                                            if (orientation == 0 || orientation == 180) {
                                                IplImage transposed = IplImage.create(rotatedImage.height(),
                                                        rotatedImage.width(), rotatedImage.depth(),
                                                        rotatedImage.nChannels());
                                                cvTranspose(rotatedImage, transposed);
                                                if (orientation != 180) {
                                                    cvFlip(transposed, transposed, 0);
                                                } else {
                                                    cvFlip(transposed, transposed, 1);
                                                }
                                                // Only the transposed copy is queued, so the
                                                // intermediate image is released; the consumer
                                                // releases queued images after recording them.
                                                iplBuffer.put(new IplImageWithInfo(transposed, absoluteDurationStart
                                                        + totalDuration, timeStamp));
                                                rotatedImage.release();
                                            } else {
                                                iplBuffer.put(new IplImageWithInfo(rotatedImage, absoluteDurationStart
                                                        + totalDuration, timeStamp));
                                            }

                                            if (null != resizedImage) {
                                                try {
                                                    resizedImage.release();
                                                } catch (Exception e) {
                                                }
                                            }
                                            nullCounter = 0;
                                        } else {
                                            // A video frame that fails to convert queues a null
                                            // entry so the consumer counts it too; ten in a row
                                            // end the clip.
                                            nullCounter++;
                                            iplBuffer.put(new IplImageWithInfo(null, 0, timeStamp));
                                            if (nullCounter >= 10) {
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // A null grab, as at the end of the stream, is handled the
                                    // same way.
                                    nullCounter++;
                                    iplBuffer.put(new IplImageWithInfo(null, 0, timeStamp));
                                    if (nullCounter >= 10) {
                                        break;
                                    }
                                }
                            } catch (FrameGrabber.Exception e1) {
                                // This entry carries clipEndTime as its source time, which ends
                                // the consumer's loop for this clip at once.
                                iplBuffer.put(new IplImageWithInfo(null, 0, clipEndTime));
                                e1.printStackTrace();
                                break;

                            }
                        } catch (InterruptedException e) {
                            // An interrupted put drops that frame and decoding continues.
                            e.printStackTrace();

                        }
                    } else {
                        break;
                    }
                }
                // The next clip's frames start where this clip's last frame sits on the output
                // timeline.
                absoluteDurationStart += totalDuration;
                try {
                    imageGrabber.stop();
                    imageGrabber.release();
                } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                garbageCollectMethod();
            }
        }
    }

    /**
     * Removes the MediaStore row whose DATA column equals path, deletes the file, then rescans
     * path on a new thread so the media store catches up.
     */
    private void deleteFileFromSDCard(String path) {
        ContentResolver mContentResolver = getContentResolver();
        mContentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
        File file = new File(path);
        if (file != null && file.exists()) {
            file.delete();
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

            }
        }).start();
    }

    /**
     * Expects an ARGB_8888 bitmap: with four 8-bit channels each image row is width*4 bytes, like
     * the bitmap's rows, so the pixel bytes copy over one to one.
     */
    public IplImage bitmaptoIpl(Bitmap bitmap) {
        IplImage iplImage = IplImage.create(bitmap.getWidth(),
                bitmap.getHeight(), IPL_DEPTH_8U, 4);
        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer());
        return iplImage;
    }

    /**
     * Expects a three-channel BGR image, as CV_BGR2RGBA requires; the RGBA copy matches the byte
     * layout of ARGB_8888 and is released once copied.
     */
    public Bitmap ipltoBitmap(IplImage iplImage) {
        IplImage tempImage = IplImage.create(iplImage.width(),
                iplImage.height(), iplImage.depth(), 4);
        cvCvtColor(iplImage, tempImage, CV_BGR2RGBA);
        Bitmap image = Bitmap.createBitmap(tempImage.width(),
                tempImage.height(), Bitmap.Config.ARGB_8888);
        image.copyPixelsFromBuffer(tempImage.getByteBuffer());
        tempImage.release();
        return image;
    }

    /**
     * Centers the frame on a square, the size of its longer side, filled with colorFinal, then
     * scales it to width by height with ScalingUtilities. Example: 540x960 becomes a 960x960
     * canvas with the frame at x 210, then 540x540. The returned four-channel image belongs to the
     * caller.
     */
    public IplImage createSquaredBitmap(IplImage image, int width, int height) {
        Bitmap inputImage = ipltoBitmap(image);

        int size = Math.max(inputImage.getWidth(), inputImage.getHeight());
        Bitmap outputBitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawColor(Color.parseColor(colorFinal));
        canvas.drawBitmap(inputImage, (size - inputImage.getWidth()) / 2,
                (size - inputImage.getHeight()) / 2, null);
        Bitmap scaledImage = new ScalingUtilities().createScaledBitmap(outputBitmap,
                width, height, ScalingUtilities.ScalingLogic.CROP);
        IplImage tempScaledImage = bitmaptoIpl(scaledImage);
        inputImage.recycle();
        outputBitmap.recycle();
        scaledImage.recycle();
        return tempScaledImage;
    }

    /**
     * Reads the first decodable frame, within eleven grabs, into oldW/oldH, then sets newW/newH: a
     * shorter side of at least 720 becomes dimension and the other side keeps the ratio. Example:
     * 1920x1080 gives newW 1920*540/1080 = 960 and newH 540. If no frame decodes, the previous
     * clip's size remains.
     */
    public void getHeightWidth(String inpath) {
        FFmpegFrameGrabber sizeGrabber = null;
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        try {
            sizeGrabber = new FFmpegFrameGrabber(inpath);
            sizeGrabber.start();
            int counter = 0;
            do {
                Frame frame = sizeGrabber.grab();
                IplImage image = converter.convert(frame);
                if (image != null) {
                    oldH = image.height();
                    oldW = image.width();
                    break;
                }
            } while (++counter <= 10);

            try {
                sizeGrabber.stop();
                sizeGrabber.release();
            } catch (org.bytedeco.javacv.FrameGrabber.Exception e1) {
                e1.printStackTrace();
            }
            garbageCollectMethod();
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        garbageCollectMethod();
        newH = oldH;
        newW = oldW;
        if (oldH > oldW) {
            if (oldW >= 720) {
                newW = dimension;
                newH = (oldH * newW) / oldW;
            }
        } else if (oldW > oldH) {
            if (oldH >= 720) {
                newH = dimension;
                newW = (oldW * newH) / oldH;
            }
        }
        garbageCollectMethod();
    }

    /**
     * Fills a clip without its own sound from the track at AppFlags.getaudiopath(), reopening the
     * track on each pass to loop it. playedAudioDuration accumulates the length played over all
     * passes.
     */
    public void fillBlankAudio(long clipDuration,
                               long clipEndTime) {
        inputAudioFile = AppFlags.getaudiopath();
        long playedAudioDuration = 0;
        long tempSoundGrabberTimestamp = 0;
        long targetDuration = 0;
        long soundDuration = 0;
        boolean first = true;
        try {
            do {
                if (inputAudioFile != null) {
                    try {
                        if (soundGrabber != null) {
                            soundGrabber.stop();
                            soundGrabber.release();
                            soundGrabber = null;
                            garbageCollectMethod();
                        }
                    } catch (FrameGrabber.Exception e) {
                    }
                    prepareSoundGrabber();
                }
                // targetDuration is the clip's share of the output timeline; each pass also stops
                // when the played time would pass clipEndTime, the clip's source end.
                if (first) {
                    soundDuration = soundGrabber.getLengthInTime();
                    targetDuration = clipDuration;
                    first = false;
                }
                int nullCounter = 0;
                // No offset is skipped, so each pass counts from the track start. Example: a
                // 3,000,000 track for a 7,000,000 clip plays 3,000,000 twice, then about
                // 1,000,000.
                while (playedAudioDuration
                        + soundGrabber.getTimestamp() <= targetDuration
                        && soundGrabber.getTimestamp() < soundDuration
                        && playedAudioDuration + soundGrabber.getTimestamp() <= clipEndTime
                        && !AppFlags.isVideoDeleteConversionProgress) {
                    try {
                        Frame soundFrame = soundGrabber.grabFrame();
                        if (soundFrame.image == null) {
                            recorder.record(soundFrame);
                        }
                    } catch (FrameRecorder.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;

                    } catch (Exception e) {
                        if (++nullCounter > 2) {
                            break;
                        }
                    }
                }
                // Adds this pass's length; after releaseResource on an error path,
                // isVideoConversionProgress is false and the loop ends.
                tempSoundGrabberTimestamp = soundGrabber.getTimestamp();
                playedAudioDuration += tempSoundGrabberTimestamp;
            } while (playedAudioDuration <= targetDuration
                    && playedAudioDuration <= clipEndTime
                    && AppFlags.isVideoConversionProgress
                    && !AppFlags.isVideoDeleteConversionProgress
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing it skips the later music pass and the music grabber release in releaseResource,
        // so the grabber is closed here.
        try {
            soundGrabber.stop();
            soundGrabber.release();
            soundGrabber = null;
        } catch (Exception e) {
        }
        inputAudioFile = null;
    }

    /**
     * Copies the centered square of image into frameImage and releases image. The side is the
     * shorter dimension: 960x540 gives a 540x540 region at x 210, and 540x960 gives one at y 210.
     */
    void cropSquareImage(IplImage image) {

        int width = 0;
        int height = 0;
        if (image != null) {
            width = image.width();
            height = image.height();
        }

        float ratio = (float) width / (float) height;
        float aspect = (float) dimension / (float) dimension;
        CvRect rect = null;
        if (ratio > aspect) {
            int newWidth = (dimension * height) / dimension;
            rect = cvRect((width - newWidth) / 2, 0, newWidth, height);
        } else {
            int newHeight = (dimension * width) / dimension;
            rect = cvRect(0, (height - newHeight) / 2, width, newHeight);
        }
        // The region of interest limits cvCopy to the rectangle, so frameImage is created with the
        // rectangle's size.
        cvSetImageROI(image, rect);
        frameImage = IplImage.create(rect.width(), rect.height(),
                image.depth(), image.nChannels());
        cvCopy(image, frameImage);
        image.release();
        garbageCollectMethod();
    }

    /**
     * Only requests a collection; System.gc calls Runtime.getRuntime().gc(), so each branch makes
     * the same request.
     */
    public void garbageCollectMethod() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Runtime.getRuntime().gc();
                } catch (Exception e) {
                    System.gc();
                }
            } else {
                System.gc();
            }
        } catch (Exception e) {
            System.gc();
        }
    }
}
