/*
 * Decides when to post a video-ad notification, then posts it. loadNotifyAd runs a chain of gates:
 * strategy, notification permission, time since the last post, a first-launch grace period and
 * time since exit. loadVideoAd then samples the show rate and either shows at once, when a video
 * is already playable, or loads one and waits for onAdPlayable. showNotification takes the next
 * item from a rotating index, builds it through NotificationAdBuilder and posts it. mLoading marks
 * one attempt in flight; each early return resets it, and the builder callback clears it at the
 * end.
 */
package com.daldato.outerads.ad.notification;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.daldato.outerads.OuterAdsConfig;
import com.daldato.outerads.OuterAdsConstants;
import com.daldato.outerads.OuterAdsPrefs;
import com.duapps.ad.AdError;
import com.duapps.ad.NotificationChannelHelper;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.stats.StatsCollector;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.DuVideoAd;
import com.duapps.ad.video.DuVideoAdListener;
import com.duapps.ad.video.DuVideoAdsManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

public class NotificationAdController {
    private static final String TAG = NotificationAdController.class.getSimpleName();
    private Context mContext;
    /**
     * Fetched lazily in the builder callback and kept for all later posts.
     */
    private static NotificationManager sNotificationManager;
    private DuVideoAd mVideoAd;
    private static NotificationAdController sInstance;
    /**
     * Set by loadNotifyAd as a threshold for a draw of 0 to 99; a value below 1 stops loadVideoAd.
     */
    private int mShowRate;
    private INotificationCallback mCallback;
    /**
     * Blocks overlapping attempts; it is set at the start of loadNotifyAd and cleared on each
     * early return, on a load error and once the notification is built.
     */
    private volatile boolean mLoading;
    /**
     * Item being shown; it is read from prefs, then advanced and saved after the post.
     */
    private volatile int mCurrentIndex;
    /**
     * Lets onAdPlayable show only once per load; loadVideoAd clears it before each load.
     */
    private volatile boolean mAdPlayable;

    private NotificationAdController(Context context) {
        // Keeps the application context, so the singleton holds no reference to the caller's
        // activity.
        mContext = context.getApplicationContext();
        mVideoAd = DuVideoAdsManager.getVideoAd(mContext, OuterAdsConstants.VIDEO_SID);

        // create notification channel
        if (NotificationChannelHelper.isChannelRequired(mContext)) {
            // Channel "game" is the one NotificationAdBuilder posts to; the platform allows
            // creating a channel again with the same id.
            NotificationChannel channel = new NotificationChannel("game", "Rewards Message",
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static NotificationAdController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NotificationAdController.class) {
                if (sInstance == null) {
                    sInstance = new NotificationAdController(context);
                }
            }
        }
        return sInstance;
    }

    private boolean areNotificationsEnabled(Context context) {
        int currentApiVersion = Build.VERSION.SDK_INT;
        // From N the compat check is used. From KitKat up to N, AppOpsManager is asked through
        // reflection about the post-notification op. A reflection failure, or any older API level,
        // falls through to true.
        if (currentApiVersion >= Build.VERSION_CODES.N) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass = null;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                        String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // The field is static, so the argument given to get is ignored.
                int value = (int) opPostNotificationValue.get(Integer.class);
                return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void loadNotifyAd() {
        LogHelper.userLog("==========NotificationAdController loadNotifyAd");
        LogHelper.d(TAG, "loadNotifyAd mLoading : " + mLoading);
        if (!mLoading) {
            mLoading = true;
            int exitInterval = OuterAdsConfig.getExitInterval(mContext);
            boolean switchOn = OuterAdsPrefs.isSwitchOn(mContext);
            int type = OuterAdsConfig.getStrategyType(mContext);
            int interval;
            // Type 0, type 1 with the switch off, or type 2 with the switch on set a 24-hour
            // interval and a show rate of 0, and a rate of 0 makes loadVideoAd stop, so these
            // cases never post.
            if (type == 0 || (type == 1 && !switchOn) || (type == 2 && switchOn)) {
                interval = 24;
                mShowRate = 0;
            } else {
                interval = OuterAdsConfig.getNotifyInterval(mContext);
                mShowRate = OuterAdsConfig.getShowRate(mContext);
            }
            if (!areNotificationsEnabled(mContext)) {
                mLoading = false;
                LogHelper.d(TAG, "app no switch 0");
                return;
            }
            // Stays negative while still inside the interval: 6 hours is 21,600,000 ms, so a post
            // made 5 hours ago gives -3,600,000 and the attempt is skipped.
            long interTime = System.currentTimeMillis() - OuterAdsPrefs.getLastNotifyTime(mContext)
                    - (interval * 3600 * 1000L);
            LogHelper.d(TAG, "interTime : " + interTime);
            // A last-notify time of 0 means nothing has been posted yet, so the interval check is
            // skipped.
            if (OuterAdsPrefs.getLastNotifyTime(mContext) > 0 && interTime < 0) {
                LogHelper.d(TAG, "in intervaltime");
                LogHelper.userLog("==========NotificationAdController in intervaltime ");
                mLoading = false;
                return;
            }
            // With no exit time recorded, nothing is posted within 30 minutes (1,800,000 ms) of
            // first launch.
            if (OuterAdsPrefs.getExitTime(mContext) <= 0
                    && System.currentTimeMillis() - OuterAdsPrefs.getFirstLaunchTime(mContext) < 30 * 60 * 1000) {
                LogHelper.d(TAG, "first launch");
                LogHelper.userLog("==========NotificationAdController first launch ");
                mLoading = false;
                return;
            }
            // Same pattern in minutes: an exit interval of 10 is 600,000 ms, so an exit 4 minutes
            // ago gives -360,000 and the attempt is skipped; with no exit time saved the
            // subtraction starts from 0 and passes.
            long exitTime = System.currentTimeMillis() - OuterAdsPrefs.getExitTime(mContext)
                    - (exitInterval * 60 * 1000L);
            LogHelper.d(TAG, "exitTime : " + OuterAdsPrefs.getExitTime(mContext) + " " +
                    "interTime : " + exitTime);
            if (exitTime < 0) {
                LogHelper.d(TAG, "in exittime");
                LogHelper.userLog("==========NotificationAdController in exittime ");
                mLoading = false;
                return;
            }
            loadVideoAd();
        }
    }

    private void loadVideoAd() {
        // A rate below 1 ends the attempt before any random draw.
        if (mShowRate < 1) {
            mLoading = false;
            return;
        }

        Random rand = new Random();
        // randNum runs from 0 to 99, and the attempt continues only when it is at most mShowRate;
        // a rate of 30 continues on 31 of the 100 values, and a rate of 99 or more always
        // continues.
        int randNum = rand.nextInt(100);
        if (randNum > mShowRate) {
            // in abandon rate, do not load.
            mLoading = false;
            return;
        }
        // add listener
        mVideoAd.setListener(mAdListener);
        LogHelper.userLog("==========NotificationAdController load duVideoAd.isAdPlayable() " + mVideoAd.isAdPlayable());
        if (!mVideoAd.isAdPlayable()) {
            LogHelper.d(TAG, "video is not playable , now load video");
            // load video only when there is no video cached
            StatsCollector.reportVideoLoad(mContext);
            // Cleared before the load so the next onAdPlayable posts only one notification for
            // this load.
            mAdPlayable = false;
            mVideoAd.load();
        } else {
            showNotification();
        }

    }

    private void showNotification() {
        LogHelper.d(TAG, "showNotify");
        final ArrayList<NotificationAdData> items = NotificationDataManager.getInstance(mContext)
                .getNotificationData();
        // With no items the attempt ends without touching the index.
        if (items.size() == 0) {
            LogHelper.d(TAG, "items.size() == 0");
            mLoading = false;
            return;
        }
        // get current index
        mCurrentIndex = OuterAdsPrefs.getNotifyIndex(mContext);
        // Wraps a saved index that points past a list which has since shrunk.
        if (mCurrentIndex >= items.size()) {
            mCurrentIndex = 0;
        }
        LogHelper.d(TAG, "current index : " + mCurrentIndex + ", data size : " + items.size());
        NotificationAdData noData = items.get(mCurrentIndex);
        // update current index
        NotificationDataManager.getInstance(mContext).updateNoData(noData);
        final NotificationAdBuilder builder = new NotificationAdBuilder(mContext, noData);
        builder.setCallback(new NotificationShowCallback() {
            @Override
            public void onNotificationReady(Notification notification, int uitype, int imageId) {
                // The attempt ends here whether or not a notification came back.
                mLoading = false;
                if (notification != null) {
                    Intent i = new Intent(mContext, NotificationClickReceiver.class);
                    Bundle b = new Bundle();
                    b.putInt("uiType", uitype);
                    b.putInt("imageId", imageId);
                    i.putExtras(b);
                    i.setAction("game.notification.click");
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // replaces its extras, so only the latest uiType and imageId reach
                    // NotificationClickReceiver.
                    notification.contentIntent = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent
                            .FLAG_UPDATE_CURRENT);

                    if (sNotificationManager == null) {
                        sNotificationManager = (NotificationManager) mContext.getSystemService(Context
                                .NOTIFICATION_SERVICE);
                    }
                    LogHelper.userLog("==========NotificationAdController show notify ");
                    // Uses the video sid as the notification id, so a new post replaces the
                    // previous ad notification instead of stacking.
                    sNotificationManager.notify(OuterAdsConstants.VIDEO_SID, notification);
                    OuterAdsPrefs.saveLastNotifyTime(mContext);
                    // Rotates through the list: with 3 items, index 2 goes back to 0.
                    if (mCurrentIndex >= items.size() - 1) {
                        mCurrentIndex = 0;
                    } else {
                        mCurrentIndex++;
                    }
                    OuterAdsPrefs.saveNotifyIndex(mContext, mCurrentIndex);
                    StatsCollector.reportNotificationShow(mContext, uitype, imageId);

                    // The listener is detached once the post is made; loadVideoAd attaches it
                    // again on the next attempt.
                    mVideoAd.removeListener(mAdListener);

                    LogHelper.d(TAG, "next index : " + mCurrentIndex);
                }
            }
        });
        builder.loadIcon();

    }

    /**
     * Set result callback.
     *
     * @param callback result callback
     */
    public void setCallback(INotificationCallback callback) {
        mCallback = callback;
    }

    public INotificationCallback getCallback() {
        return mCallback;
    }

    private DuVideoAdListener mAdListener = new DuVideoAdListener() {
        @Override
        public void onAdPlayable() {
            LogHelper.d(TAG, "onAdPlayable");
            if (!mAdPlayable) {
                mAdPlayable = true;
                LogHelper.userLog("==========NotificationAdController onAdPlayable show notify ");
                showNotification();
            }

        }

        @Override
        public void onAdStart() {

        }

        @Override
        public void onAdError(AdError adError) {
            // A failed load ends the attempt so the next loadNotifyAd can start over; the listener
            // stays attached.
            mLoading = false;
            LogHelper.userLog("==========NotificationAdController onAdError ");
            LogHelper.d(TAG, "adError " + adError.getErrorMessage());
        }

        @Override
        public void onAdEnd(AdResult adResult) {

        }
    };
}
