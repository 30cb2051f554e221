/*
 * Loads, gates and displays one ad that fills a container the caller supplies, showing either a
 * video or an image, through one instance shared by the whole process. init must run first,
 * because it sets the context and pid and creates the cache manager that isReadyToShow, loadAd and
 * show all read. loadAd answers from the cache or asks for a refresh. show takes the current
 * cached ad, runs the display strategy, then inflates the layout and either plays the cached video
 * file or loads the image. Results reach the caller's VideoAdListener only through adListener,
 * which reposts each callback to the main thread; destroy stops playback and drops posts that have
 * not run yet.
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
import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.InternalAdListener;
import com.daldato.dl.utils.DLClickHandler;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.DownloadHelper;
import com.daldato.dl.utils.ImageLoaderHelper;
import com.daldato.dl.utils.SharedPreUtils;
import com.duapps.ad.AdError;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetworkUtils;
import com.duapps.ad.stats.ClickInfo;
import com.duapps.ad.stats.StatsReporter;

import java.io.File;

/**
 * 视频广告加载、刷新逻辑处理
 */
public class VideoAdControler {
    private static final String TAG = VideoAdControler.class.getSimpleName();

    private static VideoAdControler instance;

    public Context context;

    /**
     * Static and bound to the main looper, so every listener callback runs on the UI thread
     * whatever thread raised it; destroy clears everything still queued on it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private int pid;

    private View layoutView;
    private DuVideoView videoView;

    private ViewGroup container;
    private DLVideoAd videoAd;

    private VideoAdListener listener;

    private VideoAdCacheManager cacheManager;

    /**
     * Passed to the cache manager and also called directly in this class. Each method checks
     * listener both before posting and inside the runnable, because setAdListener(null) may run
     * between the two.
     */
    private InternalAdListener adListener = new InternalAdListener() {
        @Override
        public void onAdLoaded() {
            if (null != listener) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onAdLoaded(videoAd);
                    }
                });
            }
        }

        @Override
        public void onError(final AdError error) {
            if (null != listener) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onError(videoAd, error);
                    }
                });
            }
        }

        @Override
        public void onAdClicked() {
            if (null != listener) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onAdClicked(videoAd);
                    }
                });
            }
        }
    };

    private VideoAdControler() {
    }

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both saw null from building two instances.
     */
    public static VideoAdControler getInstance() {
        if (instance == null) {
            synchronized (VideoAdControler.class) {
                if (instance == null) {
                    instance = new VideoAdControler();
                }
            }
        }
        return instance;
    }

    /**
     * Stops the video and empties the container but keeps the cache manager, listener and context,
     * so show can be called again later. removeCallbacksAndMessages(null) drops any listener
     * callback that has not been delivered yet.
     */
    public void destroy() {
        if (null != videoView) {
            videoView.stop();
            videoView = null;
        }
        if (null != container) {
            container.removeAllViews();
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    public DuVideoView getDuVideoView() {
        return videoView;
    }

    public View getVideoLayout() {
        return layoutView;
    }

    /**
     * The cache manager is built only on the first call, so it keeps the context and pid from that
     * call even when a later call changes this.context and pid.
     */
    public synchronized void init(Context context, DLVideoAd videoAd) {
        this.context = context;
        pid = SharedPreUtils.getDLVdPid(this.context);
        this.videoAd = videoAd;
        if (cacheManager == null) {
            cacheManager = new VideoAdCacheManager(context, pid, adListener);
        }
    }

    /**
     * Needs init to have run, since cacheManager stays null until then.
     */
    public boolean isReadyToShow() {
        return cacheManager.getValidAdData() != null;
    }

    /**
     * On a cache hit it reports OK and calls onAdLoaded at once. On a miss it reports FAIL, then
     * fails with NETWORK_ERROR when offline, or asks the cache manager to refresh. The outcome of
     * that refresh is left to the manager, which was built with adListener.
     */
    public void loadAd() {
        AdData adData = cacheManager.getValidAdData();
        StatsReporter.reportCacheResult(context, adData == null ? "FAIL" : "OK", pid);
        if (adData != null) {
            adListener.onAdLoaded();
        } else {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                adListener.onError(AdError.NETWORK_ERROR);
            } else {
                cacheManager.refresh();
            }
        }
    }

    public void setAdListener(VideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * With a cached ad, invoke_show is reported before the strategy runs, so blocked attempts are
     * counted too. With no cached ad nothing is reported and NO_FILL is raised.
     */
    public void show(ViewGroup container) {
        this.container = container;
        final AdData adData = cacheManager.getValidAdData();
        LogHelper.d(TAG, "开始 show");
        if (adData != null) {
            DLReportHelper.reportInvokeShow(context, adData);
            if (checkStrategy(adData)) {
                adListener.onError(AdError.DL_STRATEGY_ERROR);
            } else {
                // Count and time are stored before anything is drawn, so the next checkStrategy
                // call sees this show for its limit and interval. Marking the ad invalid stops it
                // being shown again, and loadNextVideo asks for a replacement.
                int showNum = SharedPreUtils.getDLVdShowNum(context) + 1;
                SharedPreUtils.setDLVdShowNum(context, showNum);
                SharedPreUtils.setDLVdShowTime(context);
                adData.setValid(false);
                cacheManager.loadNextVideo();

                ViewGroup parent = buildLayout(adData);

                if (adData.isVideo()) {
                    setupVideo(parent, adData);
                } else {
                    fillImage(parent, adData);
                }

                // Fail code 0 marks a real display; checkStrategy sends 1, 2, 3 or 5 for the
                // blocked cases.
                DLReportHelper.reportShow(context, adData, 0);
            }
        } else {
            adListener.onError(AdError.NO_FILL);
        }
    }

    /**
     * The image is added before its params are read because addView assigns default layout params;
     * getLayoutParams would otherwise return null and the size assignments would fail.
     */
    private void fillImage(ViewGroup parent, final AdData adData) {
        parent.removeAllViews();
        ImageView image = new ImageView(context);
        parent.addView(image);
        image.setScaleType(ImageView.ScaleType.FIT_XY);

        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        image.setLayoutParams(params);

        ImageLoaderHelper.getInstance(context)
                .displayImage(adData.getIconUrl(), image, ImageLoaderHelper.getDefaultOptions());
    }

    /**
     * Returns true when the show must be blocked, after sending a show report with the reason
     * code. Switch 1 allows showing only on wifi, 2 only off wifi, 3 always; any other value
     * blocks with code 5. When the switch allows it, the first show for a new user is blocked with
     * code 1. A nonzero total limit that has been reached blocks with code 3, e.g. limit 3 after 3
     * shows. Too short a gap blocks with code 2, e.g. interval 60000 with the last show 30000 ms
     * ago.
     */
    private boolean checkStrategy(AdData adData) {
        boolean isWifi = AdSettings.getInstance(context).isWifi();
        int switcher = SharedPreUtils.getDLVdSwitch(context);
        if ((switcher == 1 && isWifi)
                || (switcher == 2 && (!isWifi))
                || switcher == 3) {

            int newUserSpan = SharedPreUtils.getDLVdNewUser(context);
            if (newUserSpan == 0) {// 新用户的第一次展示只做标记，不展示
                SharedPreUtils.setDLVdNewUser(context, 1);
                DLReportHelper.reportShow(context, adData, 1);
                return true;
            } else {

                int limit = SharedPreUtils.getDLVdShowTotal(context);
                if (limit == 0 || SharedPreUtils.getDLVdShowNum(context) < limit) {
// 不限制展示次数或者未超过限制

                    long timeInterval = SharedPreUtils.getDLVdTimeInterval(context);
                    if ((System.currentTimeMillis() - SharedPreUtils.getDLVdShowTime(context)) < timeInterval) {
// 展示间隔控制
                        DLReportHelper.reportShow(context, adData, 2);
                        return true;
                    }
                } else {
                    LogHelper.d(TAG, "Video 超出展示次数" + SharedPreUtils.getDLVdShowNum(context));
                    DLReportHelper.reportShow(context, adData, 3);
                    return true;
                }
            }
        } else {
            DLReportHelper.reportShow(context, adData, 5);
            return true;
        }
        return false;
    }

    /**
     * inflate with a root attaches the layout to the container and returns the container itself,
     * so layoutView ends up as the container, not the inflated child. The click listener covers
     * the whole container: it reports the click, hands it to DLClickHandler, then tells the
     * listener.
     */
    private ViewGroup buildLayout(final AdData adData) {
        container.removeAllViews();
        layoutView = LayoutInflater.from(context).inflate(R.layout.dl_video_layout, container);
        FrameLayout parent = (FrameLayout) layoutView.findViewById(R.id.frame_container);

        TextView tvTitle = (TextView) layoutView.findViewById(R.id.tv_title);
        TextView tvAction = (TextView) layoutView.findViewById(R.id.tv_action);

        tvTitle.setText(adData.getTitle());
        tvAction.setText(adData.getButtonDes());
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLClickHandler clickHandler = new DLClickHandler(context);
                ClickInfo info = new ClickInfo(adData.adInfo);
                DLReportHelper.reportClick(context, info);
                clickHandler.handleClick(info, false);
                adListener.onAdClicked();
            }
        });

        return parent;
    }

    /**
     * Plays the local file that the download cache holds under the key for the ad's video URL, not
     * the URL itself. Like fillImage, it adds the view before reading its layout params so they
     * are not null.
     */
    private void setupVideo(ViewGroup parent, final AdData adData) {
        videoView = new DuVideoView(context);
        parent.removeAllViews();
        parent.addView(videoView);

        ViewGroup.LayoutParams param = videoView.getLayoutParams();
        param.height = ViewGroup.LayoutParams.MATCH_PARENT;
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        videoView.setLayoutParams(param);

        DownloadHelper helper = DownloadHelper.getInstance();
        String key = helper.getCacheKey(adData.getVideoUrl());
        File video = helper.getCachedFile(key);
        Uri uri = Uri.fromFile(video);
        videoView.setup(uri);

        LogHelper.d(TAG, "video uri -> " + uri.toString());
        // Only PREPARED triggers an action; every other state is just logged.
        videoView.setVideoStateChangeListener(new VideoStateListener() {
            @Override
            public void onStateChange(VideoState currentState, VideoState targetState) {
                switch (currentState) {
                    case IDLE:
                        LogHelper.d(TAG, "IDLE");
                        break;
                    case PREPARING:
                        LogHelper.d(TAG, "preparing");
                        break;
                    case PREPARED:
                        LogHelper.d(TAG, "prepared");
                        // Starts on PREPARED unless a start was already asked for, since the view
                        // then starts itself, so playback is not started twice.
                        if (targetState != VideoState.STARTED) {
                            videoView.start();
                        }
                        break;
                    case STARTED:
                        LogHelper.d(TAG, "STARTED");
                        break;
                    case ERROR:
                        LogHelper.d(TAG, "ERROR");
                        break;
                    case PLAYBACK_COMPLETED:
                        LogHelper.d(TAG, "播放完成");
                        break;
                    case BUFFERING:
                        LogHelper.d(TAG, "BUFFERING");
                        break;
                    case PAUSED:
                        LogHelper.d(TAG, "PAUSED");
                        break;
                }
            }

            @Override
            public void onSeekComplete(int position, int seekTo) {

            }
        });
    }
}
