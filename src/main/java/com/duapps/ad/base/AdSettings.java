/*
 * Wraps the SDK's private preferences file. It reads the switches and server URLs that the
 * platform configuration writes, keeps a cache time for each slot, and reports whether the device
 * is on Wi-Fi. Each getInstance call builds a new object over the application context, so every
 * instance reads and writes the same file and holds no state of its own.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.DeviceUtils;

/**
 * The SDK's settings, which the ad platform's configuration writes into the SDK_PREFS
 * preferences, and the state the SDK keeps there.
 */
public class AdSettings {
    public static final String SDK_PREFS = "du_ad_sdk";
    public static final String DEFAULT_STATS_URL = "https://mblapi.ssl2.adserver.example/adunion/stats";

    private final Context context;
    private final SharedPreferences prefs;

    private AdSettings(Context context) {
        // Keeping the application context rather than the caller's keeps an Activity from being
        // held by this object.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE);
    }

    public static AdSettings getInstance(Context context) {
        return new AdSettings(context);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /** 0 reports nothing, 1 the ad events, 2 also close and installed events. */
    public int getReportSwitch() {
        return prefs.getInt("report_switch", 0);
    }

    public boolean isWifi() {
        return "WIFI".equals(DeviceUtils.getNetworkType(context));
    }

    public String getPk() {
        return prefs.getString("pk", "");
    }

    public long getCacheTime(int sid) {
        // The key is per slot, so sid 7 reads cache_time_7. The result is 0 when nothing is
        // stored, and HttpClient.request sends no If-Modified-Since header for a time of 0.
        return prefs.getLong("cache_time_" + sid, 0L);
    }

    public void setCacheTime(int sid, long cacheTime) {
        // apply writes to disk in the background, but the new value is readable from the
        // preferences at once.
        prefs.edit().putLong("cache_time_" + sid, cacheTime).apply();
    }

    public String getAdServerUrl(String defaultUrl) {
        return prefs.getString("ad_server_url", defaultUrl);
    }

    public String getStatsUrl() {
        return prefs.getString("stats_server_url", DEFAULT_STATS_URL);
    }
}
