package com.daldato.dl.ad.interstitial;

import com.duapps.ad.AdError;

/**
 * The app's listener of an interstitial ad; called on the main thread.
 */
public interface InterstitialAdListener {
    void onAdLoaded(DLInterstitialAd ad);

    void onAdClicked(DLInterstitialAd ad);

    void onInterstitialDisplayed(DLInterstitialAd ad);

    void onInterstitialDismissed(DLInterstitialAd ad);

    /**
     * This also receives 3002 when the show strategy blocks a show.
     */
    void onError(DLInterstitialAd ad, AdError adError);
}
