package com.test.moveicons;

import android.content.Context;

/**
 * Whether the page has the board on: set by the module, read before an automatic rebuild.
 */
public final class FloatSession {
    private static final String KEY = "float_session_enabled";

    private FloatSession() {
    }

    public static boolean isEnabled(Context context) {
        return PreferenceUtils.preferences(context).getBoolean(KEY, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        PreferenceUtils.preferences(context).edit().putBoolean(KEY, enabled).apply();
    }
}
