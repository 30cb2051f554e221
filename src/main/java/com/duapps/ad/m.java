package com.duapps.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.base.AdSettings;

/**
 * Show settings of the interstitial types "is" and "is_no_ad", which the ad platform's
 * configuration writes, and their show state, which the SDK keeps; intervals and times are in
 * milliseconds.
 */
public class m {
    private static SharedPreferences prefs(Context context) {
        return AdSettings.getInstance(context).getPrefs();
    }

    /** "dl_is_first_trigger": 0 until the first allowed "is" show was only marked. */
    public static int a(Context context) {
        return prefs(context).getInt("dl_is_first_trigger", 0);
    }

    /** Writes "dl_is_first_trigger". */
    public static void a(Context context, int value) {
        prefs(context).edit().putInt("dl_is_first_trigger", value).apply();
    }

    /** "dl_is_mode": 1 shows "is" only with a VPN, 2 only without, 3 always; else never. */
    public static int b(Context context) {
        return prefs(context).getInt("dl_is_mode", 0);
    }

    /** "dl_is_interval": the least time between two "is" shows. */
    public static long c(Context context) {
        return prefs(context).getLong("dl_is_interval", 0L);
    }

    /** "dl_is_show_time": the time of the last "is" show. */
    public static long d(Context context) {
        return prefs(context).getLong("dl_is_show_time", 0L);
    }

    /** Writes the current time to "dl_is_show_time". */
    public static void e(Context context) {
        prefs(context).edit().putLong("dl_is_show_time", System.currentTimeMillis()).apply();
    }

    /** Writes "dl_is_show_num". */
    public static void e(Context context, int count) {
        prefs(context).edit().putInt("dl_is_show_num", count).apply();
    }

    /** "dl_is_show_total": the most "is" shows; 0 for no limit. */
    public static int f(Context context) {
        return prefs(context).getInt("dl_is_show_total", 0);
    }

    /** Writes "dl_is_no_ad_daily_count", which the first "is_no_ad" trigger sets to 1. */
    public static void f(Context context, int value) {
        prefs(context).edit().putInt("dl_is_no_ad_daily_count", value).apply();
    }

    /** "dl_is_show_num": how many "is" ads were shown. */
    public static int g(Context context) {
        return prefs(context).getInt("dl_is_show_num", 0);
    }

    /** "dl_is_no_ad_daily_count": while 0, the first allowed "is_no_ad" show is only marked. */
    public static int h(Context context) {
        return prefs(context).getInt("dl_is_no_ad_daily_count", 0);
    }

    /** "dl_is_no_ad_mode": as dl_is_mode, for "is_no_ad". */
    public static int i(Context context) {
        return prefs(context).getInt("dl_is_no_ad_mode", 0);
    }

    /** "dl_is_no_ad_interval": the least time between two "is_no_ad" shows. */
    public static long j(Context context) {
        return prefs(context).getLong("dl_is_no_ad_interval", 0L);
    }

    /** Writes "dl_is_no_ad_show_num". */
    public static void j(Context context, int count) {
        prefs(context).edit().putInt("dl_is_no_ad_show_num", count).apply();
    }

    /** "dl_is_no_ad_show_time": the time of the last "is_no_ad" show. */
    public static long k(Context context) {
        return prefs(context).getLong("dl_is_no_ad_show_time", 0L);
    }

    /** Writes the current time to "dl_is_no_ad_show_time". */
    public static void l(Context context) {
        prefs(context).edit().putLong("dl_is_no_ad_show_time", System.currentTimeMillis()).apply();
    }

    /** "dl_is_no_ad_show_total": the most "is_no_ad" shows; 0 for no limit. */
    public static int m(Context context) {
        return prefs(context).getInt("dl_is_no_ad_show_total", 0);
    }

    /** "dl_is_no_ad_show_num": how many "is_no_ad" ads were shown. */
    public static int n(Context context) {
        return prefs(context).getInt("dl_is_no_ad_show_num", 0);
    }
}
