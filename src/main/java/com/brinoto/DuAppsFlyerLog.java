/*
 * Reports game and ad events to AppsFlyer through a single shared instance that is also its own
 * conversion listener. init registers that instance with AppsFlyerLib under the given dev key and
 * then starts tracking for the Application. Each event method sends one fixed event name through
 * AppsFlyerLib.getInstance().trackEvent. levelAchieved is the only one that passes a value map;
 * the rest pass null. The four listener callbacks only write their own name to LogHelper and drop
 * the data they receive.
 */
package com.brinoto;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.duapps.ad.base.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Appsflyer打点工具类
 */
public class DuAppsFlyerLog implements AppsFlyerConversionListener {
    public static String TAG = "DuAppsFlyerLog";

    /**
     * 点击激励视频
     * @param context
     */
    public void clickRewardVideo(Context context) {
        // A null map means the event goes out with no values beyond its name.
        AppsFlyerLib.getInstance().trackEvent(context, "af_click_rewardvideo", null);
    }

    /**
     * 激励视频播放成功
     * @param context
     */
    public void showRewardVideo(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_show_rewardvideo", null);
    }

    /**
     * 通过虚拟币复活有无尽的命时
     * @param context
     */
    public void rebornByVirtualCurrency(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_reborn_currency", null);
    }

    /**
     * 通过看视频复活有无尽的命时
     * @param context
     */
    public void rebornByWatchVideo(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_reborn_video", null);
    }

    /**
     * 开始玩游戏
     * @param context
     */
    public void startPlayGame(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_start_play_game", null);
    }

    /**
     * 点击插屏广告
     * @param context
     */
    public void clickInnterstitialAd(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_click_interstitial_ad", null);
    }

    /**
     * 播放插屏广告成功
     * @param context
     */
    public void showInterstitialAd(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_show_interstitial_ad", null);
    }

    /**
     * 点击通知栏通知游戏
     * @param context
     */
    public void clickNotificationBar(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_click_botification_bar", null);
    }

    /**
     * 达到某一等级,统一用9级
     * @param context
     * @param level
     */
    public void levelAchieved(Context context, int level) {
        // The map holds a single entry, the AppsFlyer LEVEL parameter set to the integer 9. The
        // level argument does not reach the event, which matches the fixed level 9 in the method's
        // own description.
        Map<String, Object> params = new HashMap<>();
        params.put(AFInAppEventParameterName.LEVEL,9);
        AppsFlyerLib.getInstance().trackEvent(context, "af_level_achieved", params);
    }

    /**
     * 去GP评论
     * @param context
     */
    public void goToGP(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_rate", null);
    }

    /**
     * 游戏更新
     * @param context
     */
    public void gameUpdate(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_update", null);
    }

    /**
     * 分享事件
     * @param context
     */
    public void userShare(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_share", null);
    }


    private static DuAppsFlyerLog instance;

    private DuAppsFlyerLog() {
    }

    /**
     * synchronized makes the null check and the creation one step, so concurrent first calls get
     * the same object. The private constructor leaves this as the only way to obtain an instance.
     */
    public static synchronized DuAppsFlyerLog getInstance() {
        if (instance == null) {
            instance = new DuAppsFlyerLog();
        }
        return instance;
    }

    public void init(String devKey, Application application) {
        // Passing this registers the singleton as the listener for the conversion and attribution
        // callbacks below. startTracking runs only after init has received the key and listener.
        AppsFlyerLib.getInstance().init(devKey,this,application);
        AppsFlyerLib.getInstance().startTracking(application);
    }


    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        // Each callback logs just its name under TAG. The conversion data, attribution data and
        // error messages it receives are not used.
        LogHelper.d(TAG, "onInstallConversionDataLoaded");
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        LogHelper.d(TAG, "onInstallConversionFailure");
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        LogHelper.d(TAG, "onAppOpenAttribution");
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        LogHelper.d(TAG, "onAttributionFailure");
    }
}
