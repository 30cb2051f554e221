package com.duapps.ad.stats;

import android.content.Context;

/**
 * Reports exceptions met while handling an ad.
 */
public class StatsErrorReporter {
    public static void reportException(Context context, ClickInfo info, String stackTrace) {
        // The whole stack trace goes out as msg in one event.
        StatsReporter.report(context, "behavior", "exception", "sid", info.sid, "id", info.getId(), "msg", stackTrace);
    }
}
