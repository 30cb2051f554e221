/*
 * Routes an ad click to the Play Store app and falls back to a browser. handleClick resolves the
 * click URL through the inherited resolveUrl, records stats, and starts an ACTION_VIEW intent
 * pinned to the Play Store package. If that start throws, handleClick clears hasReported and calls
 * openInBrowser. openInBrowser guards on hasReported, picks a browser package, and shows a toast
 * when there is no URL or no handler. Depending on which path runs, ToolStatsReporter receives a
 * tctp, tctb or tct event.
 */
package com.duapps.ad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.daldato.common.toolbox.R;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetUtils;
import com.duapps.ad.stats.ClickHandler;
import com.duapps.ad.stats.ClickInfo;
import com.duapps.ad.stats.ErrorReporter;
import com.duapps.ad.stats.StatsCollector;

import java.util.List;

public class PlayStoreRedirect extends ClickHandler {


    public PlayStoreRedirect(Context context) {
        super(context);
    }


    @Override
    public void handleClick(ClickInfo clickInfo, String playUrl) {
        if (hasReported) {
            LogHelper.d(TAG, "Has already reported");
        }
        // The flag is set before the launch attempt. The failure branch below clears it again so
        // that openInBrowser's guard lets the fallback run.
        hasReported = true;

        // The parsed playUrl is the default. If resolveUrl throws, the click continues with it,
        // and the exception message plus stack frames, joined by commas, go to ErrorReporter.
        Uri uri = Uri.parse(playUrl);

        try {
            uri = resolveUrl(clickInfo.getAdPkg(), playUrl);
        } catch (Exception e) {
            StringBuilder stack = new StringBuilder();
            stack.append(e.getMessage());
            for (StackTraceElement element : e.getStackTrace()) {
                stack.append(",").append(element);
            }
            ErrorReporter.report(mContext, clickInfo, stack.toString());
        }

        // Collects both the URL as given and the URL that is actually opened.
        StatsCollector.collect(mContext, clickInfo, playUrl, uri.toString());

        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
        playStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinning the intent to the Play Store package makes startActivity throw
        // ActivityNotFoundException when that app is absent, which sends control to the browser
        // fallback in the catch.
        playStoreIntent.setPackage("com.android.vending");

        try {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(TAG, "Goto Play");
            }
            mContext.startActivity(playStoreIntent);
            // tctp is reported only after startActivity returned without throwing.
            ToolStatsReporter.reportTctp(mContext, clickInfo);
        } catch (Exception e) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(TAG, "Goto Play failed:", e);
            }
            // This reset is required: with the flag still true, openInBrowser would hit its guard
            // and return without opening anything.
            hasReported = false;
            openInBrowser(clickInfo, playUrl);
        }
    }

    @Override
    protected void openInBrowser(ClickInfo clickInfo, String playUrl) {
        if (hasReported) {
            LogHelper.d(TAG, "Has already report");
            return;
        }

        hasReported = true;

        // A null URL sends a tct event and shows the network toast instead of launching anything.
        if (playUrl == null) {
            if (LogHelper.isLogEnabled()) LogHelper.d(TAG, "startBrowser: url is null");
            ToolStatsReporter.reportTct(mContext, clickInfo);

            showToast(R.string.duapps_ad_check_network);
            LogHelper.d(TAG, "Please check you network and try again.");
        } else {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String browserPkg = null;
            PackageManager packageManager = mContext.getPackageManager();
            // MATCH_DEFAULT_ONLY limits matches to activities in the default category, which are
            // the ones an implicit startActivity can pick.
            int flag = PackageManager.MATCH_DEFAULT_ONLY;

            // can open by browser
            if (packageManager.resolveActivity(intent, flag) != null) {

                // special a browser
                List<ResolveInfo> actInfos = packageManager.queryIntentActivities(intent, flag);
                List<String> browsers = NetUtils.getBrowserPackages(mContext);

                // Browsers are tried in the order NetUtils returns them. The first one that also
                // appears among the resolving activities wins, so the outer list sets priority.
                for (String browser : browsers) {
                    for (ResolveInfo actInfo : actInfos) {
                        LogHelper.d(TAG, "for loop browser : " + browser + ", actInfo.packageName : " + actInfo.activityInfo.packageName);
                        if (browser.equals(actInfo.activityInfo.packageName)) {
                            browserPkg = browser;
                            break;  // break for inner
                        }
                    }

                    if (browserPkg != null) {
                        break; // break for outer
                    }
                }

                // special the first.
                if (browserPkg == null) {
                    // When no listed browser matches, the package of the first resolved activity
                    // is used.
                    browserPkg = actInfos.get(0).activityInfo.packageName;
                }
                intent.setPackage(browserPkg);


                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(TAG, "Goto browser");
                }
                // These extras use the Custom Tabs key names; the session key carries this app's
                // package name.
                intent.putExtra("android.support.customtabs.extra.SESSION", mContext.getPackageName());
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS",
                        true);
                mContext.startActivity(intent);
                ToolStatsReporter.reportTctb(mContext, clickInfo);

            } else {

                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(TAG, "Goto browser failed.");
                }

                // no browser and play, show the tips.
                showToast(R.string.duapps_ad_no_browser_play);
                LogHelper.d(TAG, "No browser or Google Play installed");
                ToolStatsReporter.reportTct(mContext, clickInfo);
            }
        }
    }

}
