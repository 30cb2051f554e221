package com.daldato.outerads;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.base.AdSettings;

/**
 * Settings of the notification ads ("outer ads"), which the ad platform's configuration writes
 * into the SDK's preferences; 0 when nothing is configured.
 */
public class OuterAdsConfig {
    private static SharedPreferences prefs(Context context) {
        return AdSettings.getInstance(context).getPrefs();
    }

    /** The least time after an exit before a notification, in minutes. */
    public static int getExitInterval(Context context) {
        // In minutes, unlike the notify interval in hours. For example, 30 is 1800000 ms when
        // compared with millisecond times.
        return prefs(context).getInt("outer_exit_interval", 0);
    }

    /**
     * 0 shows nothing; 1 shows only while the switch is on, 2 only while it is off; any other
     * type always shows.
     */
    public static int getStrategyType(Context context) {
        return prefs(context).getInt("outer_strategy_type", 0);
    }

    /** The least time between two notifications, in hours. */
    public static int getNotifyInterval(Context context) {
        // For example, 2 hours is 7200000 ms.
        return prefs(context).getInt("outer_notify_interval", 0);
    }

    /** The chance of a notification, in percent (0-100). */
    public static int getShowRate(Context context) {
        // Unconfigured gives 0, so there is no notification by default.
        return prefs(context).getInt("outer_show_rate", 0);
    }

    /** How long a tap waits for the video to load, in seconds. */
    public static int getClickTimeout(Context context) {
        // 0 when unconfigured.
        return prefs(context).getInt("outer_click_timeout", 0);
    }

    /** 1 shows the big image; anything else the title, description and icon. */
    public static int getNotificationUiType(Context context) {
        return prefs(context).getInt("outer_notify_ui_type", 0);
    }
}
