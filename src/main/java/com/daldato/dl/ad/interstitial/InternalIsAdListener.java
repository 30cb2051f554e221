package com.daldato.dl.ad.interstitial;

import com.duapps.ad.AdError;

/**
 * What the cache manager and the ad screen tell InterstitialControler, which passes it on to the
 * app's InterstitialAdListener.
 */
public interface InternalIsAdListener {
    void onAdLoaded();

    void onAdClicked();

    /**
     * InterstitialAdActivity calls this only for a new screen, not one rebuilt after a
     * configuration change.
     */
    void onInterstitialDisplayed();

    /**
     * This is called when the screen is destroyed while finishing.
     */
    void onInterstitialDismissed();

    void onError(AdError adError);
}
