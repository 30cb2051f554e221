/*
 * Keeps one process-wide manager that loads and shows a single interstitial ad slot and passes the
 * loader's events to one app listener. init must run before load, show or isReady, because it
 * creates the loader they all call. The loader is built only on the first init, so later init
 * calls replace the context, slot id and ad object but the loader keeps the first ones. load
 * either reports a cached ad at once or starts a fetch, and show runs the cached ad through
 * InterstitialStrategy before opening InterstitialAdActivity.
 */
package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.SharedPreUtils;
import com.duapps.ad.AdError;
import com.duapps.ad.base.NetworkUtils;

public class InterstitialAdManager {

    private static InterstitialAdManager instance;
    /**
     * Static and bound to the main looper, so posts from any thread land on the UI thread; release
     * clears whatever this handler still has queued.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private int adSlotId;
    private InterstitialAdLoader adLoader;
    private DLInterstitialAd interstitialAd;
    private InterstitialAdListener listener;

    /**
     * Each event is posted to the main looper, so listeners always run on the UI thread whatever
     * thread the loader reports from; listener is read again when the post runs, not when it is
     * queued, and an event whose listener was cleared by then is dropped.
     */
    public InterstitialAdCallback callback = new InterstitialAdCallback() {
        @Override
        public void onAdLoaded() {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onAdLoaded(interstitialAd);
                    }
                });
            }
        }

        @Override
        public void onError(final AdError error) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onError(interstitialAd, error);
                    }
                });
            }
        }

        @Override
        public void onAdClicked() {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onAdClicked(interstitialAd);
                    }
                });
            }
        }

        @Override
        public void onInterstitialDisplayed() {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onInterstitialDisplayed(interstitialAd);
                    }
                });
            }
        }

        @Override
        public void onInterstitialDismissed() {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onInterstitialDismissed(interstitialAd);
                    }
                });
            }
        }
    };

    private InterstitialAdManager() {

    }

    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null) {
                    instance = new InterstitialAdManager();
                }
            }
        }
        return instance;
    }

    public synchronized void init(Context context, DLInterstitialAd ad) {
        this.context = context;
        // The slot id is reread from shared preferences on every init; a stored 0 makes load
        // report DL_SID_ERROR without touching the network.
        adSlotId = SharedPreUtils.getDLIsPid(this.context);
        interstitialAd = ad;

        if (adLoader == null) {
            adLoader = new InterstitialAdLoader(context, adSlotId, callback);
        }
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * 展示插屏广告
     *
     * @param type 广告类型（is 或 is_no_ad）
     */
    public synchronized void show(String type) {
        AdData adData = adLoader.getAd();

        if (adData != null) {
            // The invoke-show report is sent before the strategy check, so it is counted even when
            // the strategy then blocks the show.
            DLReportHelper.reportInvokeShow(context, adData);
            InterstitialStrategy strategy = new InterstitialStrategy(context, type);
            // checkStrategy returns true when the show must be blocked; the caller then gets
            // DL_STRATEGY_ERROR and the ad is not flagged unavailable.
            if (strategy.checkStrategy(adData)) {
                callback.onError(AdError.DL_STRATEGY_ERROR);
            } else {
                // The count and time are stored before the activity starts, and the ad object is
                // flagged as used only after it was handed to the activity.
                strategy.recordShown();
                InterstitialAdActivity.start(context, adData);
                adData.setAvailable(false);
            }
        } else {
            // A null from getAd means nothing is cached, reported through the same callback path
            // as NO_FILL.
            callback.onError(AdError.NO_FILL);
        }

    }

    /**
     * 加载插屏广告
     */
    public void load() {
        // Checks run in this order: a zero slot id fails first, a cached ad answers onAdLoaded
        // with no request, and only then is the network checked before the loader fetches.
        if (adSlotId == 0) {
            callback.onError(AdError.DL_SID_ERROR);
        } else if (adLoader.getAd() != null) {
            callback.onAdLoaded();
        } else if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onError(AdError.NETWORK_ERROR);
        } else {
            adLoader.load();
        }
    }

    public void release() {
        // A null token removes every pending post of mainHandler, so queued listener calls are
        // dropped; the listener, loader and ad stay set.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 是否准备好
     */
    public boolean isReady() {
        // Ready only means the loader holds an ad; show may still block it through the strategy.
        return adLoader.getAd() != null;
    }

}
