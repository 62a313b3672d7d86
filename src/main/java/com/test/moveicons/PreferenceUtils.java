/*
 * Reads and writes integers in the app's private preferences file named by NAME. FloatSession
 * keeps its flag in the same file. Writes go through apply(), which updates memory at once and
 * stores to disk in the background.
 */
package com.test.moveicons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integers in the "CoCloud" preferences, where the board also saves its geometry.
 */
public final class PreferenceUtils {
    private static final String NAME = "CoCloud";

    private PreferenceUtils() {
    }

    /**
     * Package-private, so FloatSession can share this file.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
