package com.duapps.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.base.AdSettings;

/**
 * Show settings of the interstitial types "is" and "is_no_ad", which the ad platform's
 * configuration writes, and their show state, which the SDK keeps; intervals and times are in
 * milliseconds.
 */
public class InterstitialPrefs {
    /**
     * These are the same preferences SharedPreUtils reads dl_is_pid from, so the dl_is_ keys here
     * and there share one namespace.
     */
    private static SharedPreferences prefs(Context context) {
        return AdSettings.getInstance(context).getPrefs();
    }

    /** "dl_is_first_trigger": 0 until the first allowed "is" show was only marked. */
    public static int getDLIsFirstTrigger(Context context) {
        return prefs(context).getInt("dl_is_first_trigger", 0);
    }

    /** Writes "dl_is_first_trigger". */
    public static void setDLIsFirstTrigger(Context context, int value) {
        prefs(context).edit().putInt("dl_is_first_trigger", value).apply();
    }

    /** "dl_is_mode": 1 shows "is" only with a VPN, 2 only without, 3 always; else never. */
    public static int getDLIsMode(Context context) {
        // The default 0 falls under "else never", so "is" stays off until it is configured.
        return prefs(context).getInt("dl_is_mode", 0);
    }

    /** "dl_is_interval": the least time between two "is" shows. */
    public static long getDLIsInterval(Context context) {
        // 0 when unconfigured, which means no gap. For example, 3600000 is one hour.
        return prefs(context).getLong("dl_is_interval", 0L);
    }

    /** "dl_is_show_time": the time of the last "is" show. */
    public static long getDLIsShowTime(Context context) {
        // 0 before any show, so the first interval check finds the gap already passed.
        return prefs(context).getLong("dl_is_show_time", 0L);
    }

    /** Writes the current time to "dl_is_show_time". */
    public static void setDLIsShowTime(Context context) {
        // Wall-clock time; moving the device clock changes the elapsed interval.
        prefs(context).edit().putLong("dl_is_show_time", System.currentTimeMillis()).apply();
    }

    /** Writes "dl_is_show_num". */
    public static void setDLIsShowNum(Context context, int count) {
        // Sets rather than adds. A count is raised by reading, adding and writing back, which is
        // not atomic across threads.
        prefs(context).edit().putInt("dl_is_show_num", count).apply();
    }

    /** "dl_is_show_total": the most "is" shows; 0 for no limit. */
    public static int getDLIsShowTotal(Context context) {
        // The default 0 means no limit when unconfigured.
        return prefs(context).getInt("dl_is_show_total", 0);
    }

    /** Writes "dl_is_no_ad_daily_count", which the first "is_no_ad" trigger sets to 1. */
    public static void setDLIsNoAdDailyCount(Context context, int value) {
        prefs(context).edit().putInt("dl_is_no_ad_daily_count", value).apply();
    }

    /** "dl_is_show_num": how many "is" ads were shown. */
    public static int getDLIsShowNum(Context context) {
        return prefs(context).getInt("dl_is_show_num", 0);
    }

    /** "dl_is_no_ad_daily_count": while 0, the first allowed "is_no_ad" show is only marked. */
    public static int getDLIsNoAdDailyCount(Context context) {
        return prefs(context).getInt("dl_is_no_ad_daily_count", 0);
    }

    /** "dl_is_no_ad_mode": as dl_is_mode, for "is_no_ad". */
    public static int getDLIsNoAdMode(Context context) {
        // The default 0 means "is_no_ad" never shows until it is configured.
        return prefs(context).getInt("dl_is_no_ad_mode", 0);
    }

    /** "dl_is_no_ad_interval": the least time between two "is_no_ad" shows. */
    public static long getDLIsNoAdInterval(Context context) {
        // In milliseconds; 0 when unconfigured, which means no gap.
        return prefs(context).getLong("dl_is_no_ad_interval", 0L);
    }

    /** Writes "dl_is_no_ad_show_num". */
    public static void setDLIsNoAdShowNum(Context context, int count) {
        // Sets rather than adds, like setDLIsShowNum.
        prefs(context).edit().putInt("dl_is_no_ad_show_num", count).apply();
    }

    /** "dl_is_no_ad_show_time": the time of the last "is_no_ad" show. */
    public static long getDLIsNoAdShowTime(Context context) {
        // 0 before any "is_no_ad" show.
        return prefs(context).getLong("dl_is_no_ad_show_time", 0L);
    }

    /** Writes the current time to "dl_is_no_ad_show_time". */
    public static void setDLIsNoAdShowTime(Context context) {
        prefs(context).edit().putLong("dl_is_no_ad_show_time", System.currentTimeMillis()).apply();
    }

    /** "dl_is_no_ad_show_total": the most "is_no_ad" shows; 0 for no limit. */
    public static int getDLIsNoAdShowTotal(Context context) {
        // The default 0 means no limit.
        return prefs(context).getInt("dl_is_no_ad_show_total", 0);
    }

    /** "dl_is_no_ad_show_num": how many "is_no_ad" ads were shown. */
    public static int getDLIsNoAdShowNum(Context context) {
        return prefs(context).getInt("dl_is_no_ad_show_num", 0);
    }
}
