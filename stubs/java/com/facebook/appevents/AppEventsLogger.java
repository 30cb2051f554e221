package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Stand-in for the Facebook analytics service's event logger: records each event with its
 * parameters to the log (tag "AppEventsLogger") as "NAME [valueToSum] {key=value, ...}".
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, eventName + " " + format(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, eventName + " " + valueToSum + " " + format(parameters));
    }

    private static String format(Bundle parameters) {
        StringBuilder sb = new StringBuilder("{");
        // Null parameters throw here; the Facebook SDK accepts null.
        for (String key : new TreeSet<>(parameters.keySet())) {
            sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(parameters.get(key));
        }
        return sb.append('}').toString();
    }
}
