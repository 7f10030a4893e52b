/*
 * Thin wrappers over the default SharedPreferences: each call looks the file up again from the
 * context, and each setter opens its own editor and applies one value.
 */
package com.renrivia.guguche_pe.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * All values live in the app's default preferences file. A missing string reads as "".
 */
public class SharedPrefsUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPreference(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setStringPreference(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following get already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntegerPreference(Context context, String key, int defaultValue) {
        // Reading a key that was stored with a different type throws ClassCastException instead of
        // returning the default.
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setIntegerPreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setLongPreference(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
