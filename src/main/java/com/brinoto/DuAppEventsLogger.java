/*
 * Sends game analytics events to the Facebook AppEventsLogger, each carrying a shared set of
 * device and app attributes next to its own fields. The constructor fills static fields with those
 * attributes, reading most of them from DeviceUtils right away and starting a background lookup of
 * the advertising id. Because the fields are static, each new instance overwrites the values that
 * all instances report. Each public log method turns its arguments into strings and adds the
 * current epoch-millisecond time as ts. It then hands everything to a private send method, which
 * builds a Bundle and logs one named event.
 */
package com.brinoto;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.duapps.ad.DeviceUtils;
import com.duapps.ad.base.AdvertisingIdHelper;
import com.duapps.ad.base.TaskExecutor;
import com.facebook.appevents.AppEventsLogger;

public class DuAppEventsLogger {

    /** FB自带的打点工具 **/
    private AppEventsLogger facebookLogger;
    /** Advertising Id **/
    private static String googleId;

    /* 打点公共参数 **/
    private static String phoneBrand;
    /**
     * These attributes are static and shared by every instance, and each constructor call rewrites
     * them. Building an instance from another Context therefore also changes what earlier
     * instances report.
     */
    private static String apiLevel;
    private static String packageName;
    private static String language;
    private static String netType;
    private static String androidId;
    private static String gameVersion;

    /**
     * Gathers the shared attributes once; nothing refreshes them later. netType and language keep
     * the values read here even if the network or locale changes afterwards. Each instance gets
     * its own facebookLogger from the given Context.
     */
    public DuAppEventsLogger(Context context) {
        facebookLogger = AppEventsLogger.newLogger(context);

        phoneBrand = DeviceUtils.getBrand(context);
        apiLevel = DeviceUtils.getApiLevel(context);
        packageName = DeviceUtils.getPackageName(context);
        // Only a non-null id from an earlier lookup survives, so a later instance keeps the real
        // advertising id instead of falling back. On first construction the field becomes the
        // four-letter string "null", not a Java null.
        googleId = googleId != null ? googleId : "null";
        // The advertising id is fetched asynchronously, after the placeholder above is set, so
        // events logged before the Runnable finishes carry the old value, "null" the first time.
        loadAdvertisingId(context);
        language = DeviceUtils.getLanguage(context);
        netType = DeviceUtils.getNetworkType(context);
        androidId = readAndroidId(context);
        // Settings.Secure.getString can return null, and this turns it into the literal string
        // "null", so AndroidID is sent with a value.
        androidId = androidId != null ? androidId : "null";
        // The version code is stored as text because every event parameter is put into the Bundle
        // as a string.
        gameVersion = String.valueOf(DeviceUtils.getVersionCode(context));
    }

    /**
     * Converts a millisecond span to whole minutes by integer division, which truncates toward
     * zero. From 0 to 150000 gives 150000 / 60000 = 2, not 2.5, and any span under 60000 gives 0.
     * An end before the start gives a negative count, e.g. -90000 ms becomes -1. Nothing checks
     * that to is at least from.
     */
    private static long minutesBetween(long from, long to) {
        return (to - from)/(60 * 1000);
    }

    /**
     * 获取Advertising Id
     */
    private void loadAdvertisingId(final Context context) {
        // The Runnable goes to TaskExecutor, so googleId is written from whatever thread that runs
        // on. The field is not volatile, so other threads may not see the new value right away.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // This overwrites the "null" placeholder with whatever getAdvertisingId returns,
                // which may itself be null. Events logged after that point would carry a null GoogleID.
                googleId = AdvertisingIdHelper.getAdvertisingId(context);
            }
        });
    }

    /**
     * 打点基础事件
     */
    private void sendBasicEvent(String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts) {
        // Every send method puts the same nine shared keys (PhoneBrand through ts) plus its own
        // fields. These key strings are the names the parameters are logged under, so changing one
        // changes the logged event.
        Bundle parameters = new Bundle();
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        // Logged without a value to sum, unlike PageShow, PageClick and GameStartTime, which pass
        // 1.0.
        facebookLogger.logEvent("BasicEvent", parameters);
    }

    public void logBasicEvent() {
        // ts is stamped when this method runs, not when whatever the event describes happened. The
        // shared attributes are read from the static fields at this moment too.
        sendBasicEvent(phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 打点达到多少等级的事件
     */
    private void sendFbLevelAchieved(String fb_level, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_level", fb_level);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        // fb_mobile_level_achieved and fb_level are the Facebook SDK's standard event and
        // parameter names for an achieved level.
        facebookLogger.logEvent("fb_mobile_level_achieved", parameters);
    }

    /**
     * 打点到达多少等级的事件
     * @param fb_level
     */
    public void logAchievedLevelEvent(int fb_level) {
        // The int level is sent as its decimal string, e.g. 12 becomes "12"; zero and negative
        // values pass through unchanged.
        sendFbLevelAchieved(String.valueOf(fb_level), phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 打点自定义事件
     * @param PageName
     * @param ComeFrom
     * @param PhoneBrand
     * @param ApiLevel
     * @param Pkg
     * @param GoogleId
     * @param Language
     * @param NetType
     * @param AndroidId
     * @param GameVersion
     * @param ts
     * @param valueToSum
     */
    private void sendPageShow(String PageName, String ComeFrom, String PhoneBrand, String ApiLevel, String Pkg, String GoogleId, String Language, String NetType, String AndroidId, String GameVersion, String ts, double valueToSum) {
        Bundle parameters = new Bundle();
        parameters.putString("PageName", PageName);
        parameters.putString("ComeFrom", ComeFrom);
        parameters.putString("PhoneBrand", PhoneBrand);
        parameters.putString("APILevel", ApiLevel);
        parameters.putString("PKG", Pkg);
        parameters.putString("GoogleID", GoogleId);
        parameters.putString("Language", Language);
        parameters.putString("NetType", NetType);
        parameters.putString("AndroidID", AndroidId);
        parameters.putString("GameVersion", GameVersion);
        parameters.putString("ts", ts);
        // valueToSum goes to the logger as the event's numeric value. The only caller passes 1.0,
        // so summing it counts page shows.
        facebookLogger.logEvent("PageShow", valueToSum, parameters);
    }

    /**
     * 打点页面展示事件
     * @param PageName 页面名称 ,必填项
     * @param ComeFrom 跳入该页面的来源页面，必填项
     */
    public void logPageShowEvent(String PageName, String ComeFrom) {
        // PageName and ComeFrom are documented as required but are not checked here; a null is put
        // into the Bundle as it is.
        sendPageShow(PageName, ComeFrom, phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()), 1.0);
    }

    /**
     * <li>页面停留事件，一次页面切换打一个事件</li>
     * <li>StayTime为停留的分钟数</li>
     * <li>参数"JumpTo"表示跳转到的页面</li>
     * @param Page 页面名称
     */
    private void sendPageStay(String Page, String JumpTo, String StayTime, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts) {
        Bundle parameters = new Bundle();
        parameters.putString("Page", Page);
        parameters.putString("JumpTo", JumpTo);
        parameters.putString("StayTime", StayTime);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        // The stay is sent as whole minutes under StayTime, with no value to sum.
        facebookLogger.logEvent("PageStay", parameters);
    }

    /**
     * 打点页面停留事件
     * @param page 页面名字
     * @param jumpTo 跳到哪进行了
     * @param startTimeMs 进入当前页的时间（毫秒）
     * @param endTimeMs 离开当前页的时间（毫秒）
     */
    public void logPageStayEvent(String page, String jumpTo, long startTimeMs, long endTimeMs) {
        // StayTime comes from minutesBetween, so a visit from 1000 ms to 120999 ms (119999 ms)
        // reports "1", and visits shorter than a minute report "0".
        sendPageStay(page, jumpTo, String.valueOf(minutesBetween(startTimeMs, endTimeMs)), phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * <li>页面点击事件</li>
     * <li>事件中加上"sum"字段，目的是统计总数</li>
     */
    private void sendPageClick(String Page, String Element, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts, double sum) {
        Bundle parameters = new Bundle();
        parameters.putString("Page", Page);
        parameters.putString("Element", Element);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        // sum is passed as the event value; logPageClickEvent supplies 1.0, so each click adds one
        // to the total.
        facebookLogger.logEvent("PageClick", sum, parameters);
    }

    /**
     * 打点按钮或图标点击的事件
     * @param Page
     * @param Element
     */
    public void logPageClickEvent(String Page, String Element) {
        sendPageClick(Page, Element, phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()), 1.0);
    }

    /**
     * 打点 启动游戏的时间
     * @param appStartTime
     * @param phoneBrand
     * @param apiLevel
     * @param packageName
     * @param googleID
     * @param language
     * @param netType
     * @param AndroidID
     * @param gameVersion
     * @param ts
     * @param valueToSum
     */
    private void sendGameStartTime(String appStartTime, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts, double valueToSum) {
        Bundle parameters = new Bundle();
        parameters.putString("app_start_time", appStartTime);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        // The caller's start time goes out as app_start_time, while ts separately records when
        // this event was logged.
        facebookLogger.logEvent("GameStartTime", valueToSum, parameters);
    }

    /**
     * 打点启动游戏的时间
     * @param appStartTime
     */
    public void logGameStartTimeEvent(long appStartTime) {
        // appStartTime is sent as the raw long without conversion, so its unit is whatever the
        // caller uses; only ts is stamped here.
        sendGameStartTime(String.valueOf(appStartTime), phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()), 1.0);
    }

    /**
     * <li>关卡进入事件</li>
     */
    private void sendLevelEntry(String GameLevel, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts) {
        Bundle parameters = new Bundle();
        parameters.putString("GameLevel", GameLevel);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        facebookLogger.logEvent("LevelEntry", parameters);
    }

    /**
     * 打点进入关卡的事件
     * @param GameLevel
     */
    public void logLevelEntryEvent(int GameLevel) {
        // The level is sent as a decimal string, e.g. level 3 becomes GameLevel "3".
        sendLevelEntry(String.valueOf(GameLevel), phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * <li>关卡通过事件</li>
     */
    private void sendLevelCompleted(String GameLevel, String Stars, String Reborns, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts) {
        Bundle parameters = new Bundle();
        parameters.putString("GameLevel", GameLevel);
        parameters.putString("Stars", Stars);
        parameters.putString("Reborns", Reborns);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        facebookLogger.logEvent("LevelCompleted", parameters);
    }

    /**
     * 打点通关的事件
     * @param GameLevel
     * @param Stars
     * @param Reborns
     */
    public void logLevelCompletedEvent(int GameLevel, int Stars, int Reborns) {
        // All three ints become decimal strings in the order given, e.g. (5, 3, 0) sends GameLevel
        // "5", Stars "3" and Reborns "0".
        sendLevelCompleted(String.valueOf(GameLevel), String.valueOf(Stars), String.valueOf(Reborns), phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * <li>金币平衡流量统计</li>
     */
    private void sendGameCoin(String CirculationType, String CirculationNum, String CurrentCoins, String circulationChannel, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts) {
        Bundle parameters = new Bundle();
        parameters.putString("CirculationType", CirculationType);
        parameters.putString("CirculationNum", CirculationNum);
        parameters.putString("CurrentCoins", CurrentCoins);
        parameters.putString("circulationChannel", circulationChannel);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        facebookLogger.logEvent("GameCoin", parameters);
    }

    /**
     * 金币打点
     * @param isGetCoin true:为获取金币;false:为使用金币
     * @param circulationNum 流通的金币数量
     * @param currentCoins 流通后有的金币数量
     * @param circulationChannel 流通渠道
     */
    public void logGameCoinEvent(boolean isGetCoin, int circulationNum, int currentCoins, String circulationChannel) {
        // The flag only picks the CirculationType label, "Get" for true and "Spend" for false. The
        // amounts are sent as given with no sign change. For example, spending 20 coins and
        // keeping 80 sends "Spend", CirculationNum "20" and CurrentCoins "80".
        if (isGetCoin) {
            sendGameCoin("Get", String.valueOf(circulationNum), String.valueOf(currentCoins), circulationChannel, phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
        }
        else {
            sendGameCoin("Spend", String.valueOf(circulationNum), String.valueOf(currentCoins), circulationChannel, phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * <li>内购事件</li>
     */
    private void sendInGamePurchase(String InPurchaseTier, String InPurchaseResult, String DetailInfo, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts) {
        Bundle parameters = new Bundle();
        parameters.putString("InPurchaseTier", InPurchaseTier);
        parameters.putString("InPurchaseResult", InPurchaseResult);
        parameters.putString("DetailInfo", DetailInfo);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        facebookLogger.logEvent("InGamePurchase", parameters);
    }

    /**
     * 内购打点
     * @param Tier 充值的档位
     * @param Result 充值是否成功
     * @param DetailInfo 详细信息
     */
    public void logInGamePurchaseEvent(int Tier, boolean Result, String DetailInfo) {
        // Tier is sent as a decimal string and Result as "true" or "false" via String.valueOf.
        // DetailInfo goes in unchanged, null included.
        sendInGamePurchase(String.valueOf(Tier), String.valueOf(Result), DetailInfo, phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * <li>单次开启时长</li>
     */
    private void sendGameSingleOpenDuration(String Duration, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts) {
        Bundle parameters = new Bundle();
        parameters.putString("Duration", Duration);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        facebookLogger.logEvent("GameSingleOpenDuration", parameters);
    }

    /**
     * 游戏打开单次时长，以分钟上报
     * @param startTimeMs 开始时间（毫秒）
     * @param endTimeMs 结束时间（毫秒）
     */
    public void logGameSingleOpenDurationEvent(long startTimeMs, long endTimeMs) {
        // Duration is whole minutes from minutesBetween, so a session of 59999 ms reports "0" and
        // one of 180000 ms reports "3".
        sendGameSingleOpenDuration(String.valueOf(minutesBetween(startTimeMs, endTimeMs)), phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 关卡最高成绩
     * @param Score
     * @param phoneBrand
     * @param apiLevel
     * @param packageName
     * @param googleID
     * @param language
     * @param netType
     * @param AndroidID
     * @param gameVersion
     * @param ts
     */
    private void sendUserHighestScore(String Score, String phoneBrand, String apiLevel, String packageName, String googleID, String language, String netType, String AndroidID, String gameVersion, String ts) {
        Bundle parameters = new Bundle();
        parameters.putString("Score", Score);
        parameters.putString("PhoneBrand", phoneBrand);
        parameters.putString("APILevel", apiLevel);
        parameters.putString("PKG", packageName);
        parameters.putString("GoogleID", googleID);
        parameters.putString("Language", language);
        parameters.putString("NetType", netType);
        parameters.putString("AndroidID", AndroidID);
        parameters.putString("GameVersion", gameVersion);
        parameters.putString("ts", ts);
        facebookLogger.logEvent("UserHighestScore", parameters);
    }

    public void logUserHighestScoreEvent(float Score) {
        // String.valueOf on a float always adds a decimal part and switches to exponent form at
        // large magnitudes. For example, 120f becomes "120.0" and 12000000f becomes "1.2E7".
        sendUserHighestScore(String.valueOf(Score), phoneBrand, apiLevel, packageName, googleId, language, netType, androidId, gameVersion, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 读取AndroidId
     * @param context
     * @return String
     */
    private String readAndroidId(Context context) {
        // Reads ANDROID_ID from the secure settings provider; the constructor turns a null result
        // into the string "null".
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
