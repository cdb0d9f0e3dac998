/*
 * Nine anchor positions: each pairs a horizontal side (left, center, right) with a vertical one
 * (top, center, bottom).
 */
package com.fenlelin.video.cutter.movie.maker.video.editor.scalablevideoview;

public enum PivotPoint {
    LEFT_TOP, LEFT_CENTER, LEFT_BOTTOM,
    CENTER_TOP, CENTER, CENTER_BOTTOM,
    RIGHT_TOP, RIGHT_CENTER, RIGHT_BOTTOM
}
