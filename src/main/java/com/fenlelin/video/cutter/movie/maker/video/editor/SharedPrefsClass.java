/*
 * Reads the app's private preferences file. Each getSettings call wraps a fresh SharedPreferences
 * handle.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. The purchase flag reads false until something stores true.
 */
public class SharedPrefsClass {

    private static final String PREFS_NAME = "VideoMergerSettings";
    private static final String PURCHASE_FLAG = "purchaseFlag";
    private final SharedPreferences prefs;

    private SharedPrefsClass(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static SharedPrefsClass getSettings(Context context) {
        return new SharedPrefsClass(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public boolean getPurchaseFlag() {
        // An absent key reads as false.
        return prefs.getBoolean(PURCHASE_FLAG, false);
    }
}
