package com.daldato.dl.ad.video;

import com.duapps.ad.AdError;

/**
 * The app's listener of a DLVideoAd; called on the main thread.
 */
public interface VideoAdListener {
    void onAdLoaded(DLVideoAd ad);

    /**
     * This also receives 3002 when the show strategy blocks a show.
     */
    void onError(DLVideoAd ad, AdError error);

    void onAdClicked(DLVideoAd ad);
}
