package com.duapps.ad.stats;

import android.content.Context;

/**
 * Stats of the notification ads and the splash screen; sent only when the report switch is at
 * least 1.
 */
public class StatsCollector {
    public static void reportVideoLoad(Context context) {
        StatsReporter.report(context, "behavior", "video_load");
    }

    public static void reportNotificationShow(Context context, int uiType, int imageId) {
        // e.g. uiType 2 and imageId 5 send {"key":"notify_show","ui":2,"image":5,"ts":…}.
        StatsReporter.report(context, "behavior", "notify_show", "ui", uiType, "image", imageId);
    }

    public static void reportNotificationClick(Context context, int uiType, int imageId) {
        StatsReporter.report(context, "behavior", "notify_click", "ui", uiType, "image", imageId);
    }

    public static void reportEvent(Context context, String key) {
        // key is sent as given, always under type behavior.
        StatsReporter.report(context, "behavior", key);
    }
}
