package com.duapps.ad.stats;

import android.content.Context;

import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load and click stats of the SDK; sent only when the report switch is at least 1.
 */
public class StatsReporter {
    private StatsReporter() {
    }

    /**
     * Sends {"key": key, the given name and value pairs, "ts": now} under type.
     */
    static void report(Context context, String type, String key, Object... nameValues) {
        // The switch is read on each report, so a change applies to the next event.
        if (AdSettings.getInstance(context).getReportSwitch() < 1) {
            return;
        }
        try {
            JSONObject event = new JSONObject().put("key", key);
            // Names sit at even indexes with their values after them; an odd trailing name is
            // dropped.
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                // Every even entry must be a String.
                event.put((String) nameValues[i], nameValues[i + 1]);
            }
            // Put last, so it overwrites any ts passed in.
            event.put("ts", System.currentTimeMillis());
            ToolStatsCore.getInstance(context).reportEvent(type, event.toString(), 1);
        } catch (JSONException e) {
            LogHelper.d("StatsReporter", "create report content failed.", e);
        }
    }

    /**
     * code is the HTTP code, or a negative code of the SDK's; logId is null without an answer.
     */
    public static void reportLoadResult(Context context, int sid, int code, long costMillis, String logId) {
        // A null logId leaves the key out, since JSONObject.put removes a key for null.
        report(context, "native", "srv", "sid", sid, "code", code, "cost", costMillis, "logid", logId);
    }

    /**
     * result is "OK" when a cached ad could be used at once, else "FAIL".
     */
    public static void reportCacheResult(Context context, String result, int sid) {
        report(context, "native", "cache", "sid", sid, "result", result);
    }

    public static void reportNoAd(Context context, int sid) {
        report(context, "native", "nofill", "sid", sid);
    }

    public static void reportPlayUri(Context context, ClickInfo info, String url, String playUri) {
        // Sent under the ad's own sType rather than native.
        report(context, info.sType, "play_uri", "sid", info.sid, "id", info.getId(), "url", url, "uri", playUri);
    }
}
