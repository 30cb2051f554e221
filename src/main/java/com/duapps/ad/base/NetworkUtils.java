/*
 * Package-manager and connectivity checks: whether any network is up, whether a package is
 * installed, and which installed apps open web links.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.duapps.ad.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        // The network counts as available whenever DeviceUtils reports any type other than NONE.
        return !"NONE".equals(DeviceUtils.getNetworkType(context));
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        // A null or empty name returns false before the package manager is asked.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is how absence is detected.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Packages of the installed apps that open web links, in the order the system lists them.
     */
    public static List<String> getInstalledBrowsers(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        List<String> browsers = new ArrayList<String>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // One app can list several matching activities. The contains check keeps each package
            // once, in the order first seen.
            if (!browsers.contains(info.activityInfo.packageName)) {
                browsers.add(info.activityInfo.packageName);
            }
        }
        return browsers;
    }
}
