package com.duapps.ad;

import android.content.Context;
import android.os.Build;

public class NotificationChannelHelper {
    /**
     * Notifications need a channel on Android 8.0 and later when the app targets it.
     */
    public static boolean isChannelRequired(Context context) {
        // Both checks are needed because on Android 8.0 an app with an older target still posts
        // without a channel.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O;
    }
}
