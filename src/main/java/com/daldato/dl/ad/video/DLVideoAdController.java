/*
 * Keeps one shared controller that shows a cached interstitial ad, either a video or an image,
 * inside a container the caller supplies. init stores the context, reads the sid and creates the
 * loader once. load and isReady query that loader, and show takes its cached ad, runs the
 * frequency check, updates the show counters, drops the ad from the cache and builds the view.
 * Loader events and clicks pass through one callback object, which reposts each event to the main
 * thread before handing it to the listener. init must run before load, show or isReady, because
 * they use the loader without a null check.
 */
package com.daldato.dl.ad.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdCallback;
import com.daldato.dl.ad.base.AdData;
import com.duapps.ad.AdError;
import com.duapps.ad.AdPrefs;
import com.duapps.ad.ImageLoaderHelper;
import com.duapps.ad.PlayStoreRedirect;
import com.duapps.ad.ToolStatsReporter;
import com.duapps.ad.VideoCacheManager;
import com.duapps.ad.base.AdConfig;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetUtils;
import com.duapps.ad.stats.ClickInfo;

import java.io.File;

/**
 * Video 插屏广告
 */
public class DLVideoAdController {
    private static final String TAG = DLVideoAdController.class.getSimpleName();
    /**
     * Bound to the main looper, so listener callbacks arrive on the UI thread whatever thread the
     * loader reports from; release clears its queue.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    private static DLVideoAdController sInstance;

    /**
     * Created by the first init and kept by later init calls, so a later context or sid never
     * reaches it.
     */
    private VideoAdLoader mLoader;
    /**
     * Set by setupVideo for video ads only and cleared by release; it stays null after an image
     * ad.
     */
    private VideoPlayer mVideoView;
    public Context mContext;
    private DLVideoAd mVideoAd;
    private VideoAdListener mListener;
    /**
     * Last container passed to show; inflateLayout and release both clear it.
     */
    private ViewGroup mContainer;
    /**
     * Read from prefs in init; load treats 0 as not configured and reports a sid error.
     */
    private int mSid;
    /**
     * Holds the value inflate returns, and because inflate is given the container as root, that
     * value is the container itself, not the inflated child.
     */
    private View mView;

    private DLVideoAdController() {
    }

    public static DLVideoAdController getInstance() {
        if (sInstance == null) {
            synchronized (DLVideoAdController.class) {
                if (sInstance == null) {
                    sInstance = new DLVideoAdController();
                }
            }
        }
        return sInstance;
    }

    /**
     * Ad加载回调
     */
    private AdCallback mAdCallback = new AdCallback() {
        @Override
        public void onLoaded() {
            if (mListener != null) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) mListener.onAdLoaded(mVideoAd);
                    }
                });
            }
        }

        @Override
        public void onError(final AdError adError) {
            if (mListener != null) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) mListener.onError(mVideoAd, adError);
                    }
                });
            }
        }

        @Override
        public void onClicked() {
            if (mListener != null) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) mListener.onAdClicked(mVideoAd);
                    }
                });
            }
        }
    };

    /**
     * 显示图片
     *
     * @param parent 父容器
     * @param data   广告数据
     */
    private void showImage(ViewGroup parent, AdData data) {
        // Replaces whatever the frame from inflateLayout held with one image stretched to fill it.
        parent.removeAllViews();
        ImageView imageView = new ImageView(mContext);
        parent.addView(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Layout params are read only after addView, because addView assigns the parent's default
        // params and before that the view has none to edit.
        ViewGroup.LayoutParams impLayoutParams = imageView.getLayoutParams();
        impLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        impLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(impLayoutParams);

        ImageLoaderHelper.getInstance(mContext).displayImage(data.getImageUrl(), imageView,
                ImageLoaderHelper.getDisplayOptions());
    }

    /**
     * 检查策略
     *
     * @param data 广告数据
     * @return true 表示不展示，false表示展示
     */
    private boolean checkFrequency(AdData data) {
        // Returns true to suppress the ad, not to show it: needShow starts true and turns false
        // only in the one branch where every limit passes.
        AdConfig adConfig = AdConfig.getInstance(mContext);
        boolean needShow = true;
        boolean isWifi = adConfig.isWifiConnected();
        int strategy = AdPrefs.getNetworkStrategy(mContext);
        // Strategy 1 allows the checks only on Wi-Fi, 2 only off Wi-Fi and 3 on any network; any
        // other value, such as 1 on mobile data, falls to the else branch and suppresses the ad.
        if ((strategy == 1 && isWifi) ||
                (strategy == 2 && !isWifi) ||
                (strategy == 3)) {
            // On the first pass it only records state 1 and reports, and needShow stays true, so
            // that call blocks the ad; later calls reach the count and interval checks.
            if (AdPrefs.getFirstShowState(mContext) == 0) { //第一次显示
                AdPrefs.setFirstShowState(mContext, 1);
                ToolStatsReporter.reportShow(mContext, data, 1);
            } else {
                int maxCount = AdPrefs.getMaxShowCount(mContext);
                // A max count of 0 means no cap; with a max of 5 and 5 shows already counted, the
                // ad is suppressed.
                if (maxCount != 0 && AdPrefs.getShowCount(mContext) >= maxCount) {
                    LogHelper.d(TAG, "Video 超出展示次数" + AdPrefs.getShowCount(mContext));
                    ToolStatsReporter.reportShow(mContext, data, 3);
                } else if (System.currentTimeMillis() - AdPrefs.getLastShowTime(mContext)
                        < AdPrefs.getShowInterval(mContext)) {
                    // 距上次展示未超过展示间隔
                    ToolStatsReporter.reportShow(mContext, data, 2);
                } else {
                    // Reached only when the count is under the cap and the interval has passed
                    // since the saved show time; with an interval of 60000 and a last show 90000
                    // ms ago, the ad is allowed.
                    needShow = false;
                }
            }
        } else {
            ToolStatsReporter.reportShow(mContext, data, 5);
        }

        return needShow;
    }

    /**
     * 布局view
     *
     * @param data 广告数据
     */
    private ViewGroup inflateLayout(AdData data) {
        // Clears the container, then inflates the ad layout straight into it; the frame it returns
        // is where show places the video or the image.
        mContainer.removeAllViews();
        mView = LayoutInflater.from(mContext).inflate(R.layout.dl_video_layout, mContainer);
        FrameLayout frameLayout = (FrameLayout) mView.findViewById(R.id.frame_container);
        TextView textView = (TextView) mView.findViewById(R.id.tv_title);
        TextView tvAction = (TextView) mView.findViewById(R.id.tv_action);
        textView.setText(data.getTitle());
        tvAction.setText(data.getActionText());
        // The whole container takes clicks. A tap reports the click, hands the ad info to the
        // store redirect, then tells the listener through mAdCallback, which reposts to the main
        // thread.
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayStoreRedirect redirect = new PlayStoreRedirect(mContext);
                ClickInfo info = new ClickInfo(data.adInfo);
                ToolStatsReporter.reportClick(mContext, info);
                redirect.handleClick(info, false);
                mAdCallback.onClicked();
            }
        });
        return frameLayout;
    }

    /**
     * 设置 VideoView
     */
    private void setupVideo(ViewGroup parent, AdData data) {
        mVideoView = new VideoPlayer(mContext);
        parent.removeAllViews();
        parent.addView(mVideoView);

        // As in showImage, params exist only after addView has attached the player.
        ViewGroup.LayoutParams impLayoutParams = mVideoView.getLayoutParams();
        impLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        impLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoView.setLayoutParams(impLayoutParams);


        // Plays the local cache file keyed by the video URL instead of streaming it; the file path
        // becomes a file URI string, which is parsed back for setup.
        VideoCacheManager cacheMgr = VideoCacheManager.getInstance();
        String fullFileName = cacheMgr.getFileName(data.getVideoUrl());
        File cacheFile = cacheMgr.getCacheFile(fullFileName);
        Uri uri = Uri.fromFile(cacheFile);
        String videoUri = uri.toString();
        mVideoView.setup(Uri.parse(videoUri));
        LogHelper.d(TAG, "video uri -> " + videoUri);

        // Only PREPARED acts on the player; every other state is just logged.
        mVideoView.setVideoStateChangeListener(new VideoStateListener() {
            @Override
            public void onStateChanged(PlayerState from, PlayerState to) {
                switch (to) {
                    case IDLE:
                        LogHelper.d(TAG, "IDLE");
                        break;
                    case PREPARING:
                        LogHelper.d(TAG, "preparing");
                        break;
                    case PREPARED:
                        LogHelper.d(TAG, "prepared");
                        // Starts playback on reaching PREPARED unless it came straight from
                        // STARTED.
                        if (from != PlayerState.STARTED) {
                            mVideoView.start();
                        }
                        break;
                    case STARTED:
                        LogHelper.d(TAG, "STARTED");
                        break;
                    case PAUSED:
                        LogHelper.d(TAG, "PAUSED");
                        break;
                    case PLAYBACK_COMPLETED:
                        LogHelper.d(TAG, "播放完成");
                        break;
                    case BUFFERING:
                        LogHelper.d(TAG, "BUFFERING");
                        break;
                    case ERROR:
                        LogHelper.d(TAG, "ERROR");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onBufferingUpdate(int percentsAvailable, int milliSeconds) {

            }
        });
    }

    /**
     * 初始化广告
     */
    public synchronized void init(Context context, DLVideoAd videoAd) {

        // Each call replaces the context and the ad, but the loader keeps the context and sid from
        // the first call.
        mContext = context;

        mSid = AdPrefs.getSid(mContext);
        mVideoAd = videoAd;
        if (mLoader == null) {
            mLoader = new VideoAdLoader(context, mSid, mAdCallback);
        }
    }

    /**
     * 展示广告
     *
     * @param container 广告容器view
     */
    public void show(final ViewGroup container) {
        // Stored before the cache check so release can clear this container later.
        mContainer = container;
        // Nothing is fetched here: only an ad that load already cached can be shown, and with none
        // cached NO_FILL is reported.
        final AdData data = mLoader.getCachedAd();
        LogHelper.d(TAG, "开始 show");
        if (data != null) {
            ToolStatsReporter.reportInvokeShow(mContext, data);
            // checkFrequency returns true to block, so in that case the strategy error goes out
            // through the main-thread callback.
            if (checkFrequency(data)) { //策略检查
                mAdCallback.onError(AdError.DL_STRATEGY_ERROR);
            } else {
                // The count, last-show time and cache removal are all updated before the view is
                // built, so the next checkFrequency and isReady already see this show.
                int showedCount = AdPrefs.getShowCount(mContext) + 1;
                AdPrefs.setShowCount(mContext, showedCount);
                AdPrefs.saveLastShowTime(mContext);
                data.setAvailable(false);
                mLoader.removeShownAd();
                ViewGroup parentView = inflateLayout(data);
                if (data.isVideo()) {
                    setupVideo(parentView, data);
                } else {
                    showImage(parentView, data);
                }
                ToolStatsReporter.reportShow(mContext, data, 0);
            }
        } else {
            mAdCallback.onError(AdError.NO_FILL);
        }
    }

    /**
     * 设置广告生命周期回调
     */
    public void setListener(VideoAdListener listener) {
        mListener = listener;
    }

    /**
     * 获取VideoView
     *
     * @return VideoPlayer
     */
    public VideoPlayer getVideoView() {
        return mVideoView;
    }

    /**
     * 获取VideoAd展示的view
     *
     * @return View
     */
    public View getView() {
        return mView;
    }

    /**
     * 加载广告
     */
    public void load() {
        // A cached ad reports loaded at once with no request; the loader fetches only when nothing
        // is cached and a network is available.
        if (mSid == 0) {
            mAdCallback.onError(AdError.DL_SID_ERROR);
        } else {
            if (mLoader.getCachedAd() != null) {
                mAdCallback.onLoaded();
            } else if (!NetUtils.isNetworkAvailable(mContext)) {
                mAdCallback.onError(AdError.NETWORK_ERROR);
            } else {
                mLoader.load();
            }
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // The singleton, loader and listener survive release, so show can be called again after a
        // new load.
        if (mVideoView != null) {
            mVideoView.release();
            mVideoView = null;
        }
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
        // Drops listener events still queued, so an event posted before release never reaches the
        // listener.
        sHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 检查广告是否准备好
     *
     * @return true 表示准备好，否则反之
     */
    public boolean isReady() {
        // True exactly when show would find an ad, though checkFrequency can still block it.
        return mLoader.getCachedAd() != null;
    }
}
