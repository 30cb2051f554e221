package com.daldato.dl.ad.video;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.AdModel;
import com.daldato.dl.ad.base.InternalAdListener;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.DLRequestHelper;
import com.daldato.dl.utils.DownloadHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.base.LoadCallback;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetworkUtils;
import com.duapps.ad.stats.StatsReporter;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the fetched ads for one placement and downloads at most one video at a time. It tells the
 * listener when the first ad is ready.
 */
public class VideoAdCacheManager implements DownloadHelper.DownloadCallback, LoadCallback<AdModel> {
    public static final String TAG = VideoAdCacheManager.class.getSimpleName();

    private boolean requesting;
    private volatile boolean downloading;
    private List<AdData> adList = Collections.synchronizedList(new LinkedList<AdData>());
    private int placementId;
    private Context context;
    private InternalAdListener listener;

    public VideoAdCacheManager(Context context, int placementId, InternalAdListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Drops invalid ads from the head and judges only the first valid one. A video ad counts only
     * once its file is in the download cache; any other ad needs an icon URL. Otherwise it returns
     * null, even if later ads would qualify.
     */
    public AdData getValidAdData() {
        Iterator<AdData> iterator = adList.iterator();
        while (iterator.hasNext()) {
            AdData ad = iterator.next();
            if (!ad.isValid()) {
                iterator.remove();
            } else {
                if (ad.isVideo()) {
                    String key = DownloadHelper.getInstance().getCacheKey(ad.getVideoUrl());
                    if (!TextUtils.isEmpty(key) && DownloadHelper.getInstance().getCachedFile(key).exists()) {
                        return ad;
                    }
                } else {
                    if (!TextUtils.isEmpty(ad.getIconUrl())) {
                        return ad;
                    }
                }
                break;
            }
        }
        return null;
    }

    public void loadNextVideo() {
        // downloading is set by progress callbacks and cleared on completion or error.
        if (downloading) return;
        Iterator<AdData> iterator = adList.iterator();
        while (iterator.hasNext()) {
            AdData ad = iterator.next();
            // Enqueues only the first video ad not yet loaded.
            if (ad.isVideo() && !ad.isVideoLoaded()) {
                DownloadHelper.getInstance().enqueueDownload(ad.getVideoUrl(), new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onCompletion(String url, String mimetype, int size, boolean fromCache) {
                        LogHelper.d(TAG, "下一条视频下载完成");
                        downloading = false;
                        AdData ad = null;
                        Iterator<AdData> it = adList.iterator();
                        while (it.hasNext()) {
                            ad = it.next();
                            // Matches by URL, so only the first ad with that video URL is marked.
                            if (TextUtils.equals(ad.getVideoUrl(), url)) {
                                break;
                            }
                            ad = null;
                        }
                        if (ad != null) {
                            ad.setVideoLoaded(true);
                        }
                    }

                    @Override
                    public void onError(Object reason) {
                        downloading = false;
                    }

                    @Override
                    public void onProgress(String url, int progress) {
                        downloading = true;
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onCompletion(String url, String mimetype, int size, boolean fromCache) {
        LogHelper.d(TAG, "下载视频完成" + url);
        downloading = false;
        AdData ad = null;
        Iterator<AdData> iterator = adList.iterator();
        while (iterator.hasNext()) {
            ad = iterator.next();
            if (TextUtils.equals(ad.getVideoUrl(), url)) {
                break;
            }
            ad = null;
        }
        if (ad != null) {
            ad.setVideoLoaded(true);
        }
        // Called even when no ad in the list matches the URL.
        listener.onAdLoaded();
    }

    @Override
    public void onError(Object reason) {
        downloading = false;
        listener.onError(AdError.INTERNAL_ERROR);
    }

    @Override
    public void onFail(int code, String msg) {
        requesting = false;
        listener.onError(new AdError(code, msg));
    }

    @Override
    public void onProgress(String url, int progress) {
        downloading = true;
    }

    @Override
    public void onStart() {
        requesting = true;
    }

    @Override
    public void onSuccess(int cached, AdModel result) {
        requesting = false;
        // Each result replaces the whole list.
        adList.clear();
        adList.addAll(result.getAdList());
        if (adList.isEmpty()) {
            StatsReporter.reportNoAd(context, placementId);
            listener.onError(AdError.NO_FILL);
        } else {
            Iterator<AdData> pIterator = adList.iterator();
            while (pIterator.hasNext()) {
                AdData ad = pIterator.next();
                // Ads for apps already installed are reported and removed before anything loads.
                if (NetworkUtils.isAppInstalled(context, ad.getPkg())) {
                    //上报已安装
                    DLReportHelper.reportIsInstalled(context, ad);
                    pIterator.remove();
                }
            }
            Iterator<AdData> iterator = adList.iterator();
            // Only the first remaining ad is loaded. A video ad reports loaded after its download
            // completes, any other ad at once. If filtering empties the list, it is no fill. A
            // download still running queues this one behind it, on the single download thread.
            if (iterator.hasNext()) {
                AdData ad = iterator.next();
                if (ad.isVideo()) {
                    //默认只加载第一条视频广告
                    DownloadHelper.getInstance().enqueueDownload(ad.getVideoUrl(), this);
                } else {
                    listener.onAdLoaded();
                }
            } else {
                listener.onError(AdError.NO_FILL);
            }
        }
    }

    public void refresh() {
        // No new request while a request or download is in flight.
        if (!requesting && !downloading) {
            DLRequestHelper.loadNetAd(context, placementId, this);
        }
    }
}
