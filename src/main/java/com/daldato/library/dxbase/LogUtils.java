/*
 * Writes debug, warning and error messages to the Android log, all under the one tag DXBNetwork.
 */
package com.daldato.library.dxbase;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "DXBNetwork";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
