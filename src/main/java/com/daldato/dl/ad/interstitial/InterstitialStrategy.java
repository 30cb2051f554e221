package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.DLReportHelper;
import com.duapps.ad.base.h;
import com.duapps.ad.m;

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

    /**
     * Values are read once here, so a strategy object reflects counters as of its creation; types
     * other than "is" and "is_no_ad" keep all zeros.
     */
    public InterstitialStrategy(Context ctx, String type) {
        context = ctx;
        adType = type;

        switch (adType) {
            case "is":
                mode = m.b(context);
                // "is" has no daily-count source, so the first-trigger branch in checkStrategy
                // always applies to it.
                dailyCount = 0;
                maxCount = m.f(context);
                shownCount = m.g(context);
                lastShowTime = m.d(context);
                intervalMillis = m.c(context);
                break;
            case "is_no_ad":
                mode = m.i(context);
                dailyCount = m.h(context);
                maxCount = m.m(context);
                shownCount = m.n(context);
                lastShowTime = m.k(context);
                intervalMillis = m.j(context);
                break;
        }
    }

    /**
     * Increments from the stored value rather than shownCount, so it stays correct even if another
     * strategy recorded a show since construction.
     */
    public void recordShown() {
        switch (adType) {
            case "is": {
                int count = m.g(context) + 1;
                m.e(context, count);
                m.e(context);
                break;
            }
            case "is_no_ad": {
                int count = m.n(context) + 1;
                m.j(context, count);
                m.l(context);
                break;
            }
        }
    }

    /**
     * 是否需要按策略限制展示
     */
    public boolean checkStrategy(AdData adData) {
        boolean limited = true;

        boolean isVpn = h.a(context).R();
        // Mode 1 allows display only with VPN, mode 2 only without, mode 3 always; any other mode
        // blocks with code 5.
        if ((mode == 1 && isVpn) || (mode == 2 && !isVpn) || (mode == 3)) {
            // The very first qualifying request only sets a stored flag and is blocked; later
            // requests skip this once the flag is nonzero.
            if (dailyCount == 0) { // 首次触发时只记录标记，并限制本次展示
                if (TextUtils.equals(adType, "is_no_ad")) {
                    if (m.h(context) == 0) {
                        m.f(context, 1);
                        DLReportHelper.reportShow(context, adData, 1);
                        return limited;
                    }
                } else if (TextUtils.equals(adType, "is")) {
                    if (m.a(context) == 0) {
                        m.a(context, 1);
                        DLReportHelper.reportShow(context, adData, 1);
                        return limited;
                    }
                }
            }

            // A maxCount of 0 means no cap; with lastShowTime 0 the interval check passes at once.
            if (maxCount != 0 && shownCount >= maxCount) { // 广告展示次数达到上限
                DLReportHelper.reportShow(context, adData, 3);
            } else if (System.currentTimeMillis() - lastShowTime < intervalMillis) { // 广告展示时间间隔不够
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
