/*
 * Decides whether an interstitial of type "is" or "is_no_ad" may be shown now, using mode,
 * counters and timing read from InterstitialPrefs when the object is built. The manager builds one
 * per show attempt, calls checkStrategy, and calls recordShown only when that returned false,
 * which bumps the stored count and time for the next instance. Each decision is also reported
 * through DLReportHelper with a code for its outcome.
 */
package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.DLReportHelper;
import com.duapps.ad.InterstitialPrefs;
import com.duapps.ad.base.NetworkState;

/**
 * 插屏广告展示次数策略
 */
public class InterstitialStrategy {
    private int mode = 0;
    private int dailyCount = 0;
    private int maxCount = 0;
    private int shownCount = 0;
    private long lastShowTime = 0;
    private long intervalMillis = 0;
    private Context context;
    private String adType;

    public InterstitialStrategy(Context ctx, String type) {
        context = ctx;
        adType = type;

        // A null type throws NullPointerException here; any other type leaves every field 0, so
        // mode 0 makes checkStrategy block it with code 5.
        switch (adType) {
            case "is":
                mode = InterstitialPrefs.getDLIsMode(context);
                // Type "is" has no stored daily count, so it always enters the first-trigger step
                // and relies on the separate first-trigger flag instead.
                dailyCount = 0;
                maxCount = InterstitialPrefs.getDLIsShowTotal(context);
                shownCount = InterstitialPrefs.getDLIsShowNum(context);
                lastShowTime = InterstitialPrefs.getDLIsShowTime(context);
                intervalMillis = InterstitialPrefs.getDLIsInterval(context);
                break;
            case "is_no_ad":
                mode = InterstitialPrefs.getDLIsNoAdMode(context);
                dailyCount = InterstitialPrefs.getDLIsNoAdDailyCount(context);
                maxCount = InterstitialPrefs.getDLIsNoAdShowTotal(context);
                shownCount = InterstitialPrefs.getDLIsNoAdShowNum(context);
                lastShowTime = InterstitialPrefs.getDLIsNoAdShowTime(context);
                intervalMillis = InterstitialPrefs.getDLIsNoAdInterval(context);
                break;
        }
    }

    public void recordShown() {
        switch (adType) {
            case "is": {
                // The count is reread from prefs rather than taken from shownCount, so the latest
                // stored value is incremented.
                int count = InterstitialPrefs.getDLIsShowNum(context) + 1;
                InterstitialPrefs.setDLIsShowNum(context, count);
                InterstitialPrefs.setDLIsShowTime(context);
                break;
            }
            case "is_no_ad": {
                int count = InterstitialPrefs.getDLIsNoAdShowNum(context) + 1;
                InterstitialPrefs.setDLIsNoAdShowNum(context, count);
                InterstitialPrefs.setDLIsNoAdShowTime(context);
                break;
            }
        }
    }

    /**
     * 是否需要按策略限制展示
     */
    public boolean checkStrategy(AdData adData) {
        boolean limited = true;

        boolean isVpn = NetworkState.getInstance(context).isVpnConnected();
        // Mode 1 allows only with a VPN, mode 2 only without one, mode 3 always; e.g. mode 2 while
        // a VPN is connected falls to the else branch with code 5.
        if ((mode == 1 && isVpn) || (mode == 2 && !isVpn) || (mode == 3)) {
            if (dailyCount == 0) { // 首次触发时只记录标记，并限制本次展示
                if (TextUtils.equals(adType, "is_no_ad")) {
                    // The stored value is checked again because the flag may have been set after
                    // this instance was built; once it is 1 the code falls through to the count
                    // and interval checks.
                    if (InterstitialPrefs.getDLIsNoAdDailyCount(context) == 0) {
                        InterstitialPrefs.setDLIsNoAdDailyCount(context, 1);
                        DLReportHelper.reportShow(context, adData, 1);
                        return limited;
                    }
                } else if (TextUtils.equals(adType, "is")) {
                    if (InterstitialPrefs.getDLIsFirstTrigger(context) == 0) {
                        InterstitialPrefs.setDLIsFirstTrigger(context, 1);
                        DLReportHelper.reportShow(context, adData, 1);
                        return limited;
                    }
                }
            }

            // A maxCount of 0 means no cap; maxCount 3 with shownCount 3 blocks with code 3.
            if (maxCount != 0 && shownCount >= maxCount) { // 广告展示次数达到上限
                DLReportHelper.reportShow(context, adData, 3);
            } else if (System.currentTimeMillis() - lastShowTime < intervalMillis) { // 广告展示时间间隔不够
                // Example: a last show 30000 ms ago with intervalMillis 60000 gives 30000 < 60000,
                // so code 2; a lastShowTime of 0 passes unless the interval exceeds the current
                // epoch time.
                DLReportHelper.reportShow(context, adData, 2);
            } else {
                limited = false;
            }
        } else {
            DLReportHelper.reportShow(context, adData, 5);
        }
        return limited;
    }
}
