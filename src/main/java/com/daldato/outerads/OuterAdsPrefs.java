package com.daldato.outerads;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.base.AdSettings;

/**
 * The notification ads' switch, which the ad platform's configuration writes, and the state the
 * SDK keeps for them, all in the SDK's preferences.
 */
public class OuterAdsPrefs {
    private static SharedPreferences prefs(Context context) {
        return AdSettings.getInstance(context).getPrefs();
    }

    /** Read together with OuterAdsConfig.getStrategyType; off when not configured. */
    public static boolean isSwitchOn(Context context) {
        return prefs(context).getBoolean("outer_switch", false);
    }

    public static long getLastNotifyTime(Context context) {
        // 0 before any notification, so any interval measured from it has already passed.
        return prefs(context).getLong("outer_last_notify_time", 0L);
    }

    public static void saveLastNotifyTime(Context context) {
        // Wall-clock milliseconds, comparable only with System.currentTimeMillis.
        prefs(context).edit().putLong("outer_last_notify_time", System.currentTimeMillis()).apply();
    }

    /** The index of the next stored item to show. */
    public static int getNotifyIndex(Context context) {
        // 0 when nothing is saved. The index is not bounded here, so readers must keep it within
        // the stored items.
        return prefs(context).getInt("outer_notify_index", 0);
    }

    public static void saveNotifyIndex(Context context, int index) {
        prefs(context).edit().putInt("outer_notify_index", index).apply();
    }

    /** How many of the stored items had been shown before they were last replaced. */
    public static void setShownNoCount(Context context, int count) {
        prefs(context).edit().putInt("outer_shown_no_count", count).apply();
    }

    /** The time the SDK first asked for it, kept from then on. */
    public static long getFirstLaunchTime(Context context) {
        long time = prefs(context).getLong("outer_first_launch_time", 0L);
        // A stored 0 or negative value counts as unset and is replaced by the current time.
        if (time <= 0) {
            time = System.currentTimeMillis();
            // apply updates memory at once, so a second call returns this same time even before
            // the disk write.
            prefs(context).edit().putLong("outer_first_launch_time", time).apply();
        }
        return time;
    }

    /** The time of the last exit; 0 while none is recorded. */
    public static long getExitTime(Context context) {
        return prefs(context).getLong("outer_exit_time", 0L);
    }

    public static void saveExitTime(Context context) {
        prefs(context).edit().putLong("outer_exit_time", System.currentTimeMillis()).apply();
    }
}
