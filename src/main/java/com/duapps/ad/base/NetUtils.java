/*
 * Keeps a process-wide application context for code that has none, and offers helpers to convert
 * dip to pixels and to open an installed app. getContext returns null until setContext has run.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

public class NetUtils {
    private static Context appContext;

    /**
     * Set by the SDK's start, DLAdInit.init.
     */
    public static void setContext(Context context) {
        // The application context is stored in this static field rather than the given one, so no
        // Activity is kept alive by it.
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    public static float dipToPx(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Brings the app forward through its launcher intent; false when it has none.
     */
    public static boolean launchApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
