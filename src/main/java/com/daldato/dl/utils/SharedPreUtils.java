package com.daldato.dl.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.base.AdSettings;

/**
 * Settings of the video ("dl_vd_") and interstitial ("dl_is_") placements, which the ad
 * platform's configuration writes, and the video's show state, which the SDK keeps.
 */
public class SharedPreUtils {
    /**
     * These are the same preferences the ad platform's configuration writes into, so these keys
     * are read where it stores them.
     */
    private static SharedPreferences prefs(Context context) {
        return AdSettings.getInstance(context).getPrefs();
    }

    /**
     * 0 when no placement id is configured.
     */
    public static int getDLVdPid(Context context) {
        return prefs(context).getInt("dl_vd_pid", 0);
    }

    public static int getDLIsPid(Context context) {
        return prefs(context).getInt("dl_is_pid", 0);
    }

    /** 1 shows on wifi only, 2 off wifi only, 3 always; anything else never. */
    public static int getDLVdSwitch(Context context) {
        return prefs(context).getInt("dl_vd_switch", 0);
    }

    /** The most shows; 0 for no limit. */
    public static int getDLVdShowTotal(Context context) {
        return prefs(context).getInt("dl_vd_show_total", 0);
    }

    /** The least time between two shows, in milliseconds. */
    public static long getDLVdTimeInterval(Context context) {
        // 0 when unconfigured, which puts no gap between shows. For example, 3600000 is one hour.
        return prefs(context).getLong("dl_vd_interval", 0L);
    }

    /** 0 until the first show was allowed and only marked. */
    public static int getDLVdNewUser(Context context) {
        return prefs(context).getInt("dl_vd_new_user", 0);
    }

    public static void setDLVdNewUser(Context context, int value) {
        prefs(context).edit().putInt("dl_vd_new_user", value).apply();
    }

    /**
     * Counted against getDLVdShowTotal.
     */
    public static int getDLVdShowNum(Context context) {
        return prefs(context).getInt("dl_vd_show_num", 0);
    }

    /**
     * Stores the given number as is. Raising it is a read, add and write, which is not atomic
     * across threads.
     */
    public static void setDLVdShowNum(Context context, int num) {
        prefs(context).edit().putInt("dl_vd_show_num", num).apply();
    }

    public static long getDLVdShowTime(Context context) {
        return prefs(context).getLong("dl_vd_show_time", 0L);
    }

    /**
     * Wall-clock time. getDLVdTimeInterval is measured from it, so moving the device clock shifts
     * the gap.
     */
    public static void setDLVdShowTime(Context context) {
        prefs(context).edit().putLong("dl_vd_show_time", System.currentTimeMillis()).apply();
    }
}
