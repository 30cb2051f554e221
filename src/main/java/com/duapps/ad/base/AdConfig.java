package com.duapps.ad.base;

import android.content.Context;

/**
 * The splash screen's configuration, a JSON setting such as {"switch":1,"s_time":3}.
 */
public class AdConfig {
    private final Context context;

    private AdConfig(Context context) {
        this.context = context;
    }

    public static AdConfig getInstance(Context context) {
        return new AdConfig(context);
    }

    /**
     * Empty when no splash config has been written to the SDK prefs.
     */
    public String getSplashConfig() {
        return AdSettings.getInstance(context).getPrefs().getString("splash_config", "");
    }
}
