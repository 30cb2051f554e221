package com.daldato.dl.ad.base;

/**
 * An ad that loads, tells whether it can be shown, and is destroyed when no longer needed.
 */
public interface Ad {
    void destroy();

    /**
     * Whether an ad is loaded and can be shown now.
     */
    boolean isReadyToShow();

    void loadAd();
}
