package com.duapps.ad.base;

import android.util.Log;

/**
 * Logging of the SDK. Detail logs are on when the "DuAdSdk" tag is loggable at DEBUG.
 */
public class LogHelper {
    private static final String USER_TAG = "DuAdSdk";

    public static boolean isLogEnabled() {
        // Only the user tag is checked, and d, i, w and e below log whatever this returns.
        return Log.isLoggable(USER_TAG, Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable e) {
        Log.d(tag, msg, e);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    /**
     * Messages meant for the app developer.
     */
    public static void userLog(String msg) {
        // Always logs at INFO under "DuAdSdk", so the developer can filter by that tag.
        Log.i(USER_TAG, msg);
    }
}
