/*
 * Answers whether the active network goes through a VPN. From API 23 on it checks the network's
 * capabilities, and before that it checks the legacy network type.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The state of the device's network connection.
 */
public class NetworkState {
    private final Context context;

    private NetworkState(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NetworkState getInstance(Context context) {
        return new NetworkState(context);
    }

    /**
     * Whether the active network runs through a VPN.
     */
    public boolean isVpnConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetwork and getNetworkCapabilities exist only from API 23. No active network or
        // no capabilities gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        // On older releases a VPN shows as the active network's type. No active network gives
        // false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_VPN;
    }
}
