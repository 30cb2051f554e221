package com.daldato.library.dxbase;

import android.net.Proxy;

public class NetworkUtils {
    /**
     * The library sets no network limit of its own; an unreachable network fails the request.
     */
    public static boolean isNetworkAllowed() {
        return true;
    }

    /**
     * True when the system names a proxy host; the caller reads the host and port itself.
     */
    public static boolean shouldUseProxy() {
        return Proxy.getDefaultHost() != null;
    }
}
