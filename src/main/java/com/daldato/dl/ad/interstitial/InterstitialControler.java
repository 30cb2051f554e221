/*
 * Process-wide coordinator for interstitial ads. init creates one cache manager wired to
 * internalListener, and load, isReadyToShow and show all read from that cache, so init must run
 * before them. Every outcome is passed through internalListener, which reposts it on the main
 * thread to the app's listener along with the DLInterstitialAd given to init.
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
import com.duapps.ad.stats.StatsReporter;

public class InterstitialControler {
    private static InterstitialControler instance;

    /**
     * Bound to the main looper so app callbacks run on the UI thread whatever thread the load
     * result arrives on; destroy clears every pending post.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private InterstitialAdListener adListener;

    private Context context;

    private InterstitialCacheManager cacheManager;

    private int pid;

    private DLInterstitialAd interstitialAd;

    private String strategyName = "is";

    private InterstitialControler() {
    }

    /**
     * Double-checked creation so concurrent first callers still end up sharing one instance.
     */
    public static InterstitialControler getInstance() {
        if (instance == null) {
            synchronized (InterstitialControler.class) {
                if (instance == null) {
                    instance = new InterstitialControler();
                }
            }
        }
        return instance;
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The cache manager is built only on the first call; later calls update context, pid and ad
     * here, but the cache manager keeps the context and pid it was created with.
     */
    public synchronized void init(Context context, DLInterstitialAd interstitialAd) {
        this.context = context;
        pid = SharedPreUtils.getDLIsPid(this.context);
        this.interstitialAd = interstitialAd;

        if (cacheManager == null) {
            cacheManager = new InterstitialCacheManager(context, pid, internalListener);
        }
    }

    public boolean isReadyToShow() {
        // Not a pure check: getValidAdData also removes invalid and installed-app entries from the
        // cache.
        return cacheManager.getValidAdData() != null;
    }

    /**
     * Three outcomes: a cached ad reports loaded at once with no request, no network reports
     * NETWORK_ERROR, otherwise a refresh is started; the cache hit or miss is reported every time.
     */
    public void load() {
        AdData data = cacheManager.getValidAdData();
        StatsReporter.reportCacheResult(context, data == null ? "FAIL" : "OK", pid);
        if (data != null) {
            internalListener.onAdLoaded();
        } else if (!NetworkUtils.isNetworkAvailable(context)) {
            internalListener.onError(AdError.NETWORK_ERROR);
        } else {
            cacheManager.refresh();
        }
    }

    public void setAdListener(InterstitialAdListener interstitialAdListener) {
        adListener = interstitialAdListener;
    }

    public void setStrategy(String strategyName) {
        this.strategyName = strategyName;
    }

    /**
     * 显示插屏广告
     */
    public void show() {
        AdData data = cacheManager.getValidAdData();
        if (data != null) {
            DLReportHelper.reportInvokeShow(context, data);
            InterstitialStrategy strategy = new InterstitialStrategy(context, strategyName);

            // checkStrategy returning true means showing is blocked for now, which is reported as
            // DL_STRATEGY_ERROR.
            if (strategy.checkStrategy(data)) {
                internalListener.onError(AdError.DL_STRATEGY_ERROR);
            } else {
                strategy.recordShown();
                InterstitialAdActivity.startActivity(context, data);
                // Marking the ad invalid makes the next getValidAdData drop it, so the same ad is
                // not shown twice.
                data.setValid(false);
            }
        } else {
            internalListener.onError(AdError.NO_FILL);
        }
    }

    /**
     * Each callback checks adListener before posting and again inside the Runnable, since
     * setAdListener may clear it before the post runs.
     */
    public InternalIsAdListener internalListener = new InternalIsAdListener() {
        @Override
        public void onAdLoaded() {
            if (adListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) adListener.onAdLoaded(interstitialAd);
                    }
                });
            }
        }

        @Override
        public void onAdClicked() {
            if (adListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) adListener.onAdClicked(interstitialAd);
                    }
                });
            }
        }

        @Override
        public void onInterstitialDisplayed() {
            if (adListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) adListener.onInterstitialDisplayed(interstitialAd);
                    }
                });
            }
        }

        @Override
        public void onInterstitialDismissed() {
            if (adListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) adListener.onInterstitialDismissed(interstitialAd);
                    }
                });
            }
        }

        @Override
        public void onError(final AdError adError) {
            if (adListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) adListener.onError(interstitialAd, adError);
                    }
                });
            }
        }
    };
}
