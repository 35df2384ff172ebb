/*
 * Reads and writes two values in the private "settings" preferences: a download counter and a
 * notification switch that is on when unset.
 */
package com.galbenex.cutewallpapers.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefHelper {
    private static final String PREFS = "settings";
    private static final String KEY_DOWNLOAD_COUNT = "download_count";
    private static final String KEY_NOTIFICATION = "notification";
    private final SharedPreferences preferences;

    private PrefHelper(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static PrefHelper getInstance(Context context) {
        // Builds a new wrapper on every call; the preferences it wraps come from the application
        // context.
        return new PrefHelper(context.getApplicationContext());
    }

    public void incrementDownloadCount() {
        // Reads the value, then writes it back asynchronously with apply; an absent key counts
        // from 0 to 1.
        preferences.edit().putInt(KEY_DOWNLOAD_COUNT, preferences.getInt(KEY_DOWNLOAD_COUNT, 0) + 1).apply();
    }

    public boolean isNotificationOn() {
        return preferences.getBoolean(KEY_NOTIFICATION, true);
    }

    public void setNotificationState(boolean on) {
        preferences.edit().putBoolean(KEY_NOTIFICATION, on).apply();
    }
}
