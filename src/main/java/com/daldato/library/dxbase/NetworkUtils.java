package com.daldato.library.dxbase;

import android.net.Proxy;

import com.duapps.ad.base.NetUtils;

public class NetworkUtils {
    /**
     * Whether the device has a connected network, read through the application context that
     * DLAdInit.init hands to NetUtils.
     */
    public static boolean isNetworkAllowed() {
        // Needs NetUtils to hold a context already, so call it only after the SDK's start.
        return com.duapps.ad.base.NetworkUtils.isNetworkAvailable(NetUtils.getContext());
    }

    /**
     * True when the system names a proxy host; the caller reads the host and port itself.
     */
    public static boolean shouldUseProxy() {
        return Proxy.getDefaultHost() != null;
    }
}
