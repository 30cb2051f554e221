package com.duapps.ad.base;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The advertising id of the device, from Google Play services.
 */
public class AdvertisingIdHelper {
    /**
     * Blocks while Play services answers, so call it off the main thread.
     */
    public static String getAdvertisingId(Context context) {
        // Each call asks Play services again; nothing is cached here.
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
