package com.duapps.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;

/**
 * Device and app fields sent with requests and analytics events.
 */
public class DeviceUtils {
    /** Phone brand. */
    public static String getBrand(Context context) {
        return Build.BRAND;
    }

    /** API level. */
    public static String getApiLevel(Context context) {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /** Package name of the app. */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** Language, such as en_US. */
    public static String getLanguage(Context context) {
        // Locale.toString gives language_COUNTRY, such as en_US. It gives just "en" when there is
        // no country, and a variant is appended when present.
        return Locale.getDefault().toString();
    }

    /** Type of the active network: WIFI, MOBILE (any other) or NONE when offline. */
    public static String getNetworkType(Context context) {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Ethernet, Bluetooth and any other non-wifi type all report as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    /** Version code of the app, 0 when unknown. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
