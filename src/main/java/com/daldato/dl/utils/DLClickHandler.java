/*
 * Opens the target of a clicked ad either in Google Play or in a browser, and reports which way
 * the click went. Both entry points set the reported flag inherited from BaseClickHandler.
 * startBrowser returns early when that flag is already set, so one handler instance opens at most
 * one browser. startGooglePlay falls back to startBrowser when Play cannot be started, clearing
 * the flag first so the fallback is not swallowed.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.daldato.common.toolbox.R;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetworkUtils;
import com.duapps.ad.stats.BaseClickHandler;
import com.duapps.ad.stats.ClickInfo;
import com.duapps.ad.stats.StatsErrorReporter;
import com.duapps.ad.stats.StatsReporter;

import java.util.List;

public class DLClickHandler extends BaseClickHandler {
    public DLClickHandler(Context context){
        super(context);
    }

    @Override
    protected void startBrowser(ClickInfo clickInfo, String url){
        if (reported) {
            LogHelper.d(TAG, "Has already report");
            return;
        }
        reported = true;

        // A null URL sends no intent; it shows a toast and is reported as the toast outcome.
        if (url == null) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(TAG, "startBrowser: url is null");
            }
            DLReportHelper.reportClick2Toast(context, clickInfo);
            showToast(R.string.duapps_ad_check_network);
            LogHelper.d(TAG, "Please check you network and try again.");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager pm = context.getPackageManager();

            // A package is chosen only when some activity can handle the URL; otherwise the user
            // gets the no-browser toast and the toast outcome is reported.
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                List<String> browserInstalled = NetworkUtils.getInstalledBrowsers(context);
                List<ResolveInfo> appInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                String browser = null;
                // 在已安装的浏览器中找出第一个能处理该 intent 的
                for (String s : browserInstalled) {
                    if (browser != null) {
                        break;
                    }
                    for (ResolveInfo actInfo : appInfoList) {
                        LogHelper.d(TAG,
                                "for loop browser : " + s + ", " + "actInfo.packageName : "
                                        + actInfo.activityInfo.packageName
                        );
                        if (s.equals(actInfo.activityInfo.packageName)) {
                            browser = s;
                            break;
                        }
                    }

                }
                // Prefers the first installed browser that is also a handler. Example: installed
                // browsers [A, B] and handlers [C, B] give B; with no overlap the first handler,
                // C, is used.
                intent.setPackage(browser == null ? appInfoList.get(0).activityInfo.packageName : browser);

                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(TAG, "Goto browser");
                }
                intent.putExtra("android.support.customtabs.extra.SESSION", context.getPackageName());
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS",true);
                context.startActivity(intent);
                DLReportHelper.reportClick2Browser(context, clickInfo);
            } else {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(TAG, "Goto browser failed.");
                }
                showToast(R.string.duapps_ad_no_browser_play);
                LogHelper.d(TAG, "No browser or Google Play installed");
                DLReportHelper.reportClick2Toast(context, clickInfo);
            }
        }
    }

    @Override
    public void startGooglePlay(ClickInfo clickInfo, String url) {
        if (reported) {
            LogHelper.d(TAG, "Has already reported");
        }
        reported = true;

        // If filterUri throws, the plain parsed URL is kept, and the exception message plus each
        // stack frame, joined by commas, goes to the error stats.
        Uri uri = Uri.parse(url);
        try {
            uri = filterUri(clickInfo.getPkg(), url);
        } catch (Exception e) {
            StringBuilder stackTraceBuilder = new StringBuilder();
            stackTraceBuilder.append(e.getMessage());
            for (StackTraceElement ste : e.getStackTrace()) {
                stackTraceBuilder.append(",").append(ste);
            }
            StatsErrorReporter.reportException(context, clickInfo, stackTraceBuilder.toString());
        }
        // Both the original URL and the one actually opened are reported.
        StatsReporter.reportPlayUri(context, clickInfo, url, uri.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinning the Play Store package makes startActivity throw when no Play activity handles
        // the intent, which drives the browser fallback below.
        intent.setPackage("com.android.vending");

        try {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(TAG, "Goto Play");
            }
            context.startActivity(intent);
            DLReportHelper.reportClick2Play(context, clickInfo);
        } catch (Exception e) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(TAG, "Goto Play failed:", e);
            }
            // Cleared so that startBrowser's already-reported guard does not stop the fallback,
            // which opens the original URL rather than the filtered one.
            reported = false;
            startBrowser(clickInfo, url);
        }
    }
}
