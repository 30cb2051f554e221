package com.duapps.ad.video;

import com.duapps.ad.AdError;

/**
 * Stand-in for the rewarded-video ad service's listener (an outside service, not served here).
 */
public interface DuVideoAdListener {
    void onAdPlayable();

    void onAdStart();

    void onAdError(AdError adError);

    void onAdEnd(AdResult adResult);
}
