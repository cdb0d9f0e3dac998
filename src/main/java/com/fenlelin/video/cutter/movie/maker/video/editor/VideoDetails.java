package com.fenlelin.video.cutter.movie.maker.video.editor;

/**
 * One clip of the export: its file, the kept part in milliseconds, how its frame is made square
 * (0 pads it in bgColor, 1 crops the centred square, 2 keeps it as it is), and whether it keeps
 * its own sound.
 */
public class VideoDetails {

    private final String videoPath;
    private final long startTime;
    private final long endTime;
    private final int outputType;
    private final String bgColor;
    private final boolean audioFlag;

    public VideoDetails(String videoPath, long startTime, long endTime, int outputType, String bgColor,
                        boolean audioFlag) {
        this.videoPath = videoPath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.outputType = outputType;
        this.bgColor = bgColor;
        this.audioFlag = audioFlag;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getOutputType() {
        return outputType;
    }

    public String getBgColor() {
        return bgColor;
    }

    public boolean getAudioFlag() {
        return audioFlag;
    }
}
