/*
 * Holds the splash screen's static switch mode and display time, filled by loadConfig from
 * AdConfig's JSON splash config and read directly by DuSplashActivity.
 */
package com.du.splashscreen;

import android.content.Context;

import com.duapps.ad.base.AdConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class DuScreenSetting {
    /**
     * theme for choose, you can only set this value as black or white.
     */
    public enum Theme {
        BLACK,
        WHITE
    }

    protected static int switchMode = 0;
    /**
     * In seconds; DuSplashActivity multiplies it by 1000, so the default 3 means 3000 ms.
     */
    protected static long showDuration = 3L;

    private static void setSwitchMode(int mode) {
        switchMode = mode;
    }

    private static void setShowDuration(long time) {
        showDuration = time;
    }

    public static void loadConfig(Context context) {
        String config = AdConfig.getInstance(context).getSplashConfig();
        if (config != null && config.length() > 0) {
            try {
                JSONObject obj = new JSONObject(config);
                // optInt gives 0 for a missing key, so an absent "switch" sets mode 0, while a
                // missing or zero "s_time" keeps the earlier duration.
                int switchMode = obj.optInt("switch");
                int showTime = obj.optInt("s_time");
                setSwitchMode(switchMode);
                if (showTime != 0) {
                    setShowDuration(showTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
