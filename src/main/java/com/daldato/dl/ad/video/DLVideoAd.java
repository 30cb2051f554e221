package com.daldato.dl.ad.video;

import android.app.Activity;
import android.view.ViewGroup;

import com.daldato.dl.ad.base.Ad;

/**
 * The app's video ad: loads and shows through VideoAdControler, which it inits with itself.
 */
public class DLVideoAd implements Ad {
    /**
     * VideoAdControler is shared, so every DLVideoAd drives the same controller.
     */
    private final VideoAdControler controler = VideoAdControler.getInstance();

    public DLVideoAd(Activity activity) {
        controler.init(activity, this);
    }

    @Override
    public void destroy() {
        controler.destroy();
    }

    @Override
    public boolean isReadyToShow() {
        return controler.isReadyToShow();
    }

    @Override
    public void loadAd() {
        controler.loadAd();
    }

    public void setAdListener(VideoAdListener listener) {
        controler.setAdListener(listener);
    }

    /**
     * Shows the ad in the container, or tells the listener why not.
     */
    public void show(ViewGroup container) {
        controler.show(container);
    }
}
