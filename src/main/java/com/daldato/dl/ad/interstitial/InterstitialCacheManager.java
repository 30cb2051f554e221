/*
 * Caches the interstitial ads from the latest network load for one placement and hands out the
 * first one that can still be shown. refresh starts a request with this object as the callback,
 * unless one is already in flight. onStart raises the loading flag, and onSuccess or onFail lowers
 * it again. onSuccess replaces the whole cache, starts prefetching each ad's background image and
 * tells the listener the result. getValidAdData prunes stale entries as it reads, so each lookup
 * can shrink the cache.
 */
package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.AdModel;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.DLRequestHelper;
import com.daldato.dl.utils.ImageLoaderHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.LoadCallback;
import com.duapps.ad.base.NetworkUtils;
import com.duapps.ad.stats.StatsReporter;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 插屏广告缓存的管理
 */
public class InterstitialCacheManager implements LoadCallback<AdModel> {
    public static final String TAG = InterstitialCacheManager.class.getSimpleName();

    /**
     * Holds the ads from the latest successful load in server order; onSuccess replaces it
     * wholesale and getValidAdData only ever removes from it.
     */
    private List<AdData> adList = Collections.synchronizedList(new LinkedList<AdData>());

    private Context context;

    private int placementId;

    private InternalIsAdListener listener;

    /**
     * True between onStart and onSuccess or onFail; refresh checks it so a second request is not
     * started while one is pending.
     */
    private boolean isLoading;

    public InterstitialCacheManager(Context context, int placementId, InternalIsAdListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * 获取有效的广告数据
     */
    public AdData getValidAdData() {
        // Walks the cache in order, dropping entries marked invalid and entries whose package is
        // already installed (those are also reported), and returns the first survivor; e.g. [A
        // invalid, B installed, C] removes A and B, returns C and leaves [C].
        for (Iterator<AdData> iterator = adList.iterator(); iterator.hasNext();) {
            AdData data = iterator.next();
            if (!data.isValid()) {
                iterator.remove();
                continue;
            }
            if (!NetworkUtils.isAppInstalled(context, data.getPkg())) {
                return data;
            } else {
                DLReportHelper.reportIsInstalled(context, data);
                iterator.remove();
            }
        }

        return null;
    }

    @Override
    public void onFail(int code, String error) {
        isLoading = false;
        listener.onError(new AdError(code, error));
    }

    @Override
    public void onStart() {
        isLoading = true;
    }

    @Override
    public void onSuccess(int code, AdModel data) {
        isLoading = false;

        // Cleared first so ads from an earlier load never mix with the new batch.
        adList.clear();
        adList.addAll(data.getAdList());

        if (adList.isEmpty()) {
            // An empty result is reported as no fill, to stats and to the listener.
            StatsReporter.reportNoAd(context, placementId);
            listener.onError(AdError.NO_FILL);
        } else {
            // Each background image is requested so it is likely cached before display; failures
            // are ignored and do not drop the ad.
            for (final AdData ad : adList) {
                ImageLoaderHelper.getInstance(context).loadImage(ad.getBkgImg(), ImageLoaderHelper.getDefaultOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        LogHelper.d(TAG, "开始缓存插屏广告大图:" + s);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        LogHelper.d(TAG, "缓存成功插屏广告大图:" + s);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            }
            // Fired right after the image requests are queued, without waiting for any download to
            // finish.
            listener.onAdLoaded();
        }
    }

    /**
     * A call made while a request is pending is ignored; that pending request's outcome still
     * reaches the listener.
     */
    public void refresh() {
        if (!isLoading) {
            DLRequestHelper.loadNetAd(context, placementId, this);
        }
    }
}
