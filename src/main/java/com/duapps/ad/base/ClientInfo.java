package com.duapps.ad.base;

import android.content.Context;

/**
 * The app's client key on the ad platform, a setting.
 */
public class ClientInfo {
    private final Context context;

    private ClientInfo(Context context) {
        this.context = context;
    }

    public static ClientInfo getInstance(Context context) {
        return new ClientInfo(context);
    }

    public String getClientKey() {
        // Empty when no client key has been written to the SDK prefs.
        return AdSettings.getInstance(context).getPrefs().getString("client_key", "");
    }
}
