package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client (not served here): one random id per
 * install, kept in the stand-in's own preferences. No network.
 */
public class AdvertisingIdClient {
    private static final String PREFS = "advertising_id_stub";

    public static Info getAdvertisingIdInfo(Context context) {
        // Works on the main thread; Play services throws there.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new Info(id);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
