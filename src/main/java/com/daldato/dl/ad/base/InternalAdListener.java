package com.daldato.dl.ad.base;

import com.duapps.ad.AdError;

/**
 * Results of the SDK's own loading and showing, before they are handed to the app's listener.
 */
public interface InternalAdListener {
    void onAdLoaded();

    void onError(AdError error);

    void onAdClicked();
}
