/*
 * Reads and writes single values in one private preferences file through the application context,
 * so callers need no Context of their own. Each call looks the file up again.
 */
package ro.velsatra.dailybibleapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ro.velsatra.dailybibleapp.application.BibleApplication;

/**
 * Static key/value helpers over one private preferences file of the application context.
 */
public class SharedPrefUtils {
    private static final String PREFERENCES_NAME = "SharedPrefUtilsCITATEDINBIBLIE";

    private static SharedPreferences getPreferences() {
        return BibleApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        // A key that is missing reads as false.
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void saveBoolean(String key, boolean value) {
        // commit writes to disk before it returns, so the value is stored once the call ends; on
        // the main thread that write blocks.
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public static int getInteger(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void saveInteger(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public static String getStringValue(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void saveString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }
}
