/*
 * Handles a tap on the ad notification. It reports the click and plays the shared video ad, first
 * bringing the app to the foreground when no activity is visible. If no video is playable yet, it
 * starts a load and runs a timeout on a background handler thread; a playable event that arrives
 * after the timeout is ignored. The ad listener and the activity callbacks share the receiver's
 * fields, and onAdEnd passes the result to the callback set on NotificationAdController, which
 * must be set by then because it is called without a null check.
 */
package com.daldato.outerads.ad.notification;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.duapps.ad.AdError;
import com.duapps.ad.ActivityLifecycleAdapter;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetUtils;
import com.duapps.ad.ActivityTracker;
import com.duapps.ad.stats.StatsCollector;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.DuVideoAd;
import com.duapps.ad.video.DuVideoAdListener;
import com.duapps.ad.video.DuVideoAdsManager;
import com.daldato.outerads.OuterAdsConfig;
import com.daldato.outerads.OuterAdsConstants;
import com.daldato.outerads.OuterAdsPrefs;

public class NotificationClickReceiver extends BroadcastReceiver {
	private Context mContext;
	/**
	 * Set by the timeout task, after which onAdPlayable ignores a load that finishes late.
	 */
	private volatile boolean mTimedOut;
	/**
	 * Set when the ad is played straight from onReceive, so a later onAdPlayable does not play it
	 * again.
	 */
	private volatile boolean mPlayRequested;
	private Handler mHandler;

	private DuVideoAd mVideoAd;
	/**
	 * Seconds to wait for a load before giving up.
	 */
	private int mTimeoutSeconds;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// A default of -1 marks a missing extra.
		int uitype = bundle.getInt("uiType", -1);
		int imageId = bundle.getInt("imageId", -1);
		StatsCollector.reportNotificationClick(context, uitype, imageId);
		LogHelper.userLog("==========onReceive uiType :" + uitype);
		LogHelper.d("NotificationClickReceiver", "==========onReceive uiType :" + uitype);
		mContext = context;
		boolean switchOn = OuterAdsPrefs.isSwitchOn(mContext);
		int type = OuterAdsConfig.getStrategyType(mContext);
		// Uses the configured timeout unless the type is 0, or 1 with the switch off, which wait
		// 10 seconds; type 2 takes the configured value whatever the switch is.
		if (type != 0 && (type != 1 || switchOn)) {
			mTimeoutSeconds = OuterAdsConfig.getClickTimeout(mContext);
		} else {
			mTimeoutSeconds = 10;
		}
		mVideoAd = DuVideoAdsManager.getVideoAd(context, OuterAdsConstants.VIDEO_SID);
		// The listener goes on the shared ad before any play or load, so events from either path
		// reach this receiver.
		mVideoAd.setListener(mAdListener);

		LogHelper.userLog("==========duVideoAd.isAdPlayable : " + mVideoAd.isAdPlayable());
		LogHelper.d("NotificationClickReceiver", "==========duVideoAd.isAdPlayable : " + mVideoAd.isAdPlayable());
		if (mVideoAd.isAdPlayable()) {
            // Get foreground activity.
            Activity fa = ActivityTracker.getInstance().getForegroundActivity();
			LogHelper.userLog("==========foregroundActivity == null : " + (fa == null));
			LogHelper.d("NotificationClickReceiver", "foregroundActivity == null : " + (fa == null));
            if (fa == null) {
                // The resumed callback plays the ad once the launched app is in front; onAdStart
                // unregisters it.
                ActivityTracker.getInstance().registerCallbacks(mActivityCallbacks);
                // Bring myapp to foreground.
                NetUtils.launchApp(mContext, mContext.getPackageName());
            } else {
                mPlayRequested = true;
				LogHelper.userLog("==========duVideoAd.playAd1");
				mVideoAd.playAd(context);
            }
        } else {
            // Time-out handling runs on its own background thread, which quits once the ad is
            // playable or the time is up.
            HandlerThread t = new HandlerThread("no", Process.THREAD_PRIORITY_BACKGROUND);
            t.start();

            mHandler = new Handler(t.getLooper());
            // A 10-second timeout posts the task 10,000 ms ahead; mTimedOut is reset after
            // posting, which is still long before the task can run.
            mHandler.postDelayed(mTimeoutTask, mTimeoutSeconds * 1000L);
            mTimedOut = false;
            StatsCollector.reportVideoLoad(mContext);
            mVideoAd.load();
        }
    }

    private Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Quitting the looper ends the background thread; any later onAdPlayable sees
            // mTimedOut and does nothing.
            mTimedOut = true;
            mHandler.getLooper().quit();
        }
    };

    private DuVideoAdListener mAdListener = new DuVideoAdListener() {
        @Override
        public void onAdPlayable() {
            if (!mTimedOut && !mPlayRequested) {
                // Loaded before the timeout: cancel the timeout task.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mTimeoutTask);
                    mHandler.getLooper().quit();
                }

                // Get foreground activity.
                Activity fa = ActivityTracker.getInstance().getForegroundActivity();
				LogHelper.userLog("==========foregroundActivity == null : " + (fa == null));
				LogHelper.d("NotificationClickReceiver", "foregroundActivity == null : " + (fa == null));
                if (fa == null) {
                    ActivityTracker.getInstance().registerCallbacks(mActivityCallbacks);
                    // Bring myapp to foreground.
                    NetUtils.launchApp(mContext, mContext.getPackageName());
                } else {
					mVideoAd.playAd(mContext);
                }
            }
        }

        @Override
        public void onAdStart() {
            // Ad started, stop listening to activity lifecycle callbacks.
            ActivityTracker.getInstance().unregisterCallbacks(mActivityCallbacks);
        }

        @Override
        public void onAdError(AdError adError) {
            // Nothing more comes of this tap, so it stops listening to the shared ad.
            mVideoAd.removeListener(mAdListener);
            ActivityTracker.getInstance().unregisterCallbacks(mActivityCallbacks);
        }

        @Override
        public void onAdEnd(AdResult result) {
            // Detached before reporting, so this receiver gets no further events from the shared
            // ad.
            mVideoAd.removeListener(mAdListener);
            NotificationAdController.getInstance(mContext).getCallback().result(result);
        }
    };

    private final Application.ActivityLifecycleCallbacks mActivityCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityResumed(Activity activity) {
			LogHelper.d("NotificationClickReceiver", "onActivityResumed : " + Thread.currentThread());
            // Plays on every resume until onAdStart unregisters the callbacks, so a second resume
            // before the ad starts calls playAd again.
            mVideoAd.playAd(activity.getApplicationContext());
        }
    };


}
