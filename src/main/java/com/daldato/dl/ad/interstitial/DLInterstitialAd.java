package com.daldato.dl.ad.interstitial;

import android.content.Context;

/**
 * The app's interstitial ad, for the placement "dl_is_pid"; it works through the
 * InterstitialControler and is what the InterstitialAdListener receives.
 */
public class DLInterstitialAd {
    /**
     * Every method goes to the one InterstitialControler, so all instances share its state and
     * listener.
     */
    public DLInterstitialAd(Context context) {
        InterstitialControler.getInstance().init(context, this);
    }

    public void setAdListener(InterstitialAdListener listener) {
        InterstitialControler.getInstance().setAdListener(listener);
    }

    public void load() {
        InterstitialControler.getInstance().load();
    }

    public boolean isReadyToShow() {
        return InterstitialControler.getInstance().isReadyToShow();
    }

    /**
     * @param strategyName "is" (the default) or "is_no_ad": whose show settings show() uses
     */
    public void setStrategy(String strategyName) {
        InterstitialControler.getInstance().setStrategy(strategyName);
    }

    public void show() {
        InterstitialControler.getInstance().show();
    }

    public void destroy() {
        InterstitialControler.getInstance().destroy();
    }
}
