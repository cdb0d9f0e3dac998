package com.fenlelin.video.cutter.movie.maker.video.editor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * State shared between the screens and the export service: the clip list to merge, and the
 * export's paths, progress and cancel flag.
 */
public class AppFlags {

    /** The clips to merge, in order. */
    public static ArrayList<VideoDetails> VIDEO_DETAILS_LIST = new ArrayList<VideoDetails>();
    /** Path of the first clip of the running export. */
    public static String strVidPath;
    /** Path of the export's output file. */
    public static String strname;
    /** 0 while frames are recorded, 1 once the clips' own sound is recorded. */
    public static int vidProcess = 0;
    /** Export progress in percent. */
    public static int progressVal = 0;
    public static boolean isVideoConversionProgress = false;
    /** Set true to cancel the running export. */
    public static boolean isVideoDeleteConversionProgress = false;

    private static final int SILENCE_SAMPLE_RATE = 44100;

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Size text of a video cell. Example: 512 gives "512 byte", 1536 gives "1.50 KB".
     */
    public String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " byte";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", size, units[unit]);
    }

    /**
     * A one-second silent track, mono 16-bit PCM WAV, written once under the app's folder on
     * external storage. The export loops it under clips that do not keep their own sound.
     */
    public static String getaudiopath() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidMergeAudio");
        File file = new File(dir, "silence.wav");
        if (!file.exists()) {
            dir.mkdirs();
            int dataSize = SILENCE_SAMPLE_RATE * 2;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
            header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(SILENCE_SAMPLE_RATE).putInt(SILENCE_SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
            header.put("data".getBytes()).putInt(dataSize);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(header.array());
                out.write(new byte[dataSize]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }
}
