/*
 * Robolectric tests that drive the two analytics wrappers and check what they log. The first test
 * calls each DuAppEventsLogger method and checks the newest AppEventsLogger log line for the
 * event's name, its own fields and the device fields every event carries. The second test checks
 * the ordered AppsFlyerLib log: one init, one start, then one trackEvent per call. Both tests read
 * ShadowLog, which records the android.util.Log calls made during the test.
 */
package com.brinoto;

import static org.junit.Assert.*;

import android.app.Application;

import com.duapps.ad.base.AdvertisingIdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DuLoggersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the message text of each line logged under tag, oldest first.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** The last event has this start, these parts and the shared device fields. */
    private void event(String start, String... parts) {
        List<String> l = logs("AppEventsLogger");
        // Only the newest line is checked, so each event must be asserted right after the call
        // that logs it.
        String msg = l.get(l.size() - 1);
        assertTrue(msg, msg.startsWith(start));
        for (String part : Arrays.asList(parts)) {
            assertTrue(msg, msg.contains(part));
        }
        // Most device fields are matched with their trailing comma, so the value is checked whole:
        // GameVersion=0, would not match GameVersion=01,. For AndroidID, Language, NetType,
        // PhoneBrand and ts, only the field name is checked.
        for (String part : Arrays.asList("APILevel=35,",
                "GoogleID=" + AdvertisingIdHelper.getAdvertisingId(app) + ",", "AndroidID=",
                "PKG=" + app.getPackageName() + ",", "Language=", "NetType=", "PhoneBrand=", "GameVersion=0,", "ts=")) {
            assertTrue(msg, msg.contains(part));
        }
    }

    @Test
    public void appEventsLoggerSendsEachEventWithItsAndTheSharedFields() throws Exception {
        DuAppEventsLogger logger = new DuAppEventsLogger(app);
        // the advertising id is read on a TaskExecutor thread
        for (int i = 0; i < 100; i++) {
            // Basic events are logged until one carries the advertising id, up to 100 tries 100 ms
            // apart, about ten seconds. The first events may be logged before the id has been
            // read.
            logger.logBasicEvent();
            List<String> l = logs("AppEventsLogger");
            if (l.get(l.size() - 1).contains("GoogleID=" + AdvertisingIdHelper.getAdvertisingId(app) + ",")) {
                break;
            }
            Thread.sleep(100);
        }
        // After the loop, the newest line is the BasicEvent that carried the id.
        event("BasicEvent {");
        logger.logAchievedLevelEvent(7);
        event("fb_mobile_level_achieved {", "fb_level=7");
        logger.logPageShowEvent("Home", "Splash");
        event("PageShow 1.0 {", "ComeFrom=Splash,", "PageName=Home,");
        // For the arguments 1000 and 120999, the expected StayTime is 1.
        logger.logPageStayEvent("Home", "Shop", 1000, 120999);
        event("PageStay {", "JumpTo=Shop,", "Page=Home,", "StayTime=1,");
        logger.logPageClickEvent("Home", "Play");
        event("PageClick 1.0 {", "Element=Play,", "Page=Home,");
        logger.logGameStartTimeEvent(1234L);
        event("GameStartTime 1.0 {", "app_start_time=1234");
        logger.logLevelEntryEvent(3);
        event("LevelEntry {", "GameLevel=3,");
        logger.logLevelCompletedEvent(3, 2, 1);
        event("LevelCompleted {", "GameLevel=3,", "Reborns=1,", "Stars=2,");
        logger.logGameCoinEvent(true, 50, 150, "shop");
        // The expected part is one run of text, so it fixes the order of the fields as well as
        // their values; true logs Get and false logs Spend.
        event("GameCoin {", "CirculationNum=50, CirculationType=Get, CurrentCoins=150,", "circulationChannel=shop");
        logger.logGameCoinEvent(false, 20, 130, "shop");
        event("GameCoin {", "CirculationNum=20, CirculationType=Spend, CurrentCoins=130,");
        logger.logInGamePurchaseEvent(2, false, "cancelled");
        event("InGamePurchase {", "DetailInfo=cancelled,", "InPurchaseResult=false, InPurchaseTier=2,");
        // For the arguments 60000 and 0, the expected Duration is -1.
        logger.logGameSingleOpenDurationEvent(60000, 0);
        event("GameSingleOpenDuration {", "Duration=-1,");
        logger.logUserHighestScoreEvent(99.5f);
        event("UserHighestScore {", "Score=99.5,");
    }

    @Test
    public void appsFlyerLogRegistersStartsAndTracksEachEvent() {
        DuAppsFlyerLog log = DuAppsFlyerLog.getInstance();
        log.init("dev-key", app);
        log.clickRewardVideo(app);
        log.showRewardVideo(app);
        log.rebornByVirtualCurrency(app);
        log.rebornByWatchVideo(app);
        log.startPlayGame(app);
        log.clickInnterstitialAd(app);
        log.showInterstitialAd(app);
        log.clickNotificationBar(app);
        log.levelAchieved(app, 3);
        log.goToGP(app);
        log.gameUpdate(app);
        log.userShare(app);
        // The whole list must match in order, so any extra AppsFlyerLib line, such as a second
        // init, fails the test. The expected listener is the DuAppsFlyerLog class itself.
        assertEquals(Arrays.asList("init dev-key listener=" + DuAppsFlyerLog.class.getName(),
                "startTracking " + app.getPackageName(),
                "trackEvent af_click_rewardvideo null", "trackEvent af_show_rewardvideo null",
                "trackEvent af_reborn_currency null", "trackEvent af_reborn_video null",
                "trackEvent af_start_play_game null", "trackEvent af_click_interstitial_ad null",
                "trackEvent af_show_interstitial_ad null", "trackEvent af_click_botification_bar null",
                "trackEvent af_level_achieved {af_level=9}", "trackEvent af_rate null",
                "trackEvent af_update null", "trackEvent af_share null"), logs("AppsFlyerLib"));
    }
}
