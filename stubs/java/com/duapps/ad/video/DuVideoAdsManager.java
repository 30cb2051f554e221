package com.duapps.ad.video;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the rewarded-video ad service (an outside service, not served here): hands out
 * one DuVideoAd a placement id. Written from the notification ads' calls only.
 */
public class DuVideoAdsManager {
    private static final Map<Integer, DuVideoAd> sAds = new HashMap<>();

    public static synchronized DuVideoAd getVideoAd(Context context, int sid) {
        DuVideoAd ad = sAds.get(sid);
        if (ad == null) {
            ad = new DuVideoAd();
            sAds.put(sid, ad);
        }
        return ad;
    }
}
