package com.fenlelin.video.cutter.movie.maker.video.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales bitmaps to a given size.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        /** The source fills the whole size, centred, and what overflows is cropped. */
        CROP
    }

    /**
     * Example: 200×100 to 100×100 with CROP keeps the centred 100×100 of the source.
     */
    public Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int srcWidth = unscaledBitmap.getWidth();
        int srcHeight = unscaledBitmap.getHeight();
        Rect srcRect;
        if ((float) srcWidth / srcHeight > (float) dstWidth / dstHeight) {
            int keptWidth = srcHeight * dstWidth / dstHeight;
            int left = (srcWidth - keptWidth) / 2;
            srcRect = new Rect(left, 0, left + keptWidth, srcHeight);
        } else {
            int keptHeight = srcWidth * dstHeight / dstWidth;
            int top = (srcHeight - keptHeight) / 2;
            srcRect = new Rect(0, top, srcWidth, top + keptHeight);
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        new Canvas(scaledBitmap).drawBitmap(unscaledBitmap, srcRect, new Rect(0, 0, dstWidth, dstHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }
}
