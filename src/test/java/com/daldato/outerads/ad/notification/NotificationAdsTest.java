/*
 * Tests the notification ad flow: the batch NotificationDataManager stores, the gates
 * NotificationAdController.loadNotifyAd checks before it loads a video and posts, the exit time
 * written when the last activity stops, and what NotificationClickReceiver does with a tap. setUp
 * clears the statics of the controller, the data manager and the video ad manager, and clears all
 * preferences. It then serves one real image from a local server, so each test starts with no
 * playable video and only big.png loadable. Tests set the gates through put, check a stop with
 * stopsWith and a pass with post, and observe events in the stats the server records.
 */
package com.daldato.outerads.ad.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.daldato.common.toolbox.R;
import com.daldato.outerads.OuterAdsConstants;
import com.daldato.test.AdTestEnv;
import com.daldato.dl.ad.states.DLAdInit;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.DuVideoAd;
import com.duapps.ad.video.DuVideoAdsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationAdsTest {
    /**
     * One minute in milliseconds. The gate tests scale it, for example 23 * 60 * MIN for 23 hours.
     */
    private static final long MIN = 60 * 1000L;

    private Application app;
    private SharedPreferences prefs;
    private AdTestEnv env;
    private String media;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // These singletons outlive Robolectric's application of one test.
        for (String name : new String[] {"sInstance", "sNotificationManager"}) {
            field(NotificationAdController.class, name).set(null, null);
        }
        field(NotificationDataManager.class, "instance").set(null, null);
        ((Map<?, ?>) field(DuVideoAdsManager.class, "sAds").get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        prefs = AdSettings.getInstance(app).getPrefs();
        // Clears every setting before AdTestEnv writes its server URLs, so keys left by an earlier
        // test cannot open or close a gate.
        prefs.edit().clear().commit();
        env = new AdTestEnv(app, 2);
        // Only big.png is served. Requests for icon files or none.png find nothing, and this is
        // how tests make an item's image fail.
        env.media("big.png", Files.readAllBytes(Paths.get("src/main/res/drawable/defualt_notification_icon.png")));
        media = "http://127.0.0.1:" + env.server.getPort() + "/media/";
        DLAdInit.init(app);
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void dataManagerReplacesItemsAndCountsTheShownOnes() {
        NotificationDataManager dm = NotificationDataManager.getInstance(app);
        dm.insertNoData(items(1, 2, 3));
        dm.updateNoData(dm.getNotificationData().get(0));
        dm.updateNoData(dm.getNotificationData().get(1));
        assertEquals(Arrays.asList(1, 2), dm.getShownNoIds());

        // 1 and 2 were shown; only 2 is in the new batch, which starts unshown.
        dm.insertNoData(items(2, 3, 4));
        assertEquals(1, prefs.getInt("outer_shown_no_count", -1));
        assertEquals(Collections.emptyList(), dm.getShownNoIds());
        List<NotificationAdData> stored = dm.getNotificationData();
        assertEquals(3, stored.size());
        NotificationAdData last = stored.get(2);
        // Each field comes from items(4): title t4, desc d4, url media + icon4.png and image media
        // + big.png. The stored order follows insertion, so item 4 is last.
        assertEquals(Arrays.asList(4, "t4", "d4", media + "icon4.png", media + "big.png"),
                Arrays.asList(last.getId(), last.getTitle(), last.getDesc(), last.getUrl(), last.getImage()));
    }

    @Test
    public void loadNotifyAdPostsTheNextItemOnlyPastItsGates() throws Exception {
        // Item 7's big image is served, while both of item 8's URLs point at the missing none.png.
        NotificationDataManager.getInstance(app).insertNoData(new ArrayList<>(Arrays.asList(
                new NotificationAdData(7, "t7", "d7", media + "none.png", media + "big.png"),
                new NotificationAdData(8, "t8", "d8", media + "none.png", media + "none.png"))));
        long now = System.currentTimeMillis();
        // Sets the other gates to pass: rate 100, a 24-hour notify interval, a 10-minute exit
        // interval, image UI and a first launch an hour ago.
        put("outer_show_rate", 100, "outer_notify_interval", 24, "outer_exit_interval", 10,
                "outer_notify_ui_type", 1, "outer_first_launch_time", now - 60 * MIN);
        // Settings written by stopsWith stay in place, so each call adds to the ones before it.
        // Strategy 0 stops; strategy 1 stops with the switch off; strategy 2 stops with it on. The
        // strategy 1 written below, with the switch still on, is the combination that gets
        // through.
        stopsWith("outer_strategy_type", 0);
        stopsWith("outer_strategy_type", 1, "outer_switch", false);
        stopsWith("outer_strategy_type", 2, "outer_switch", true);
        put("outer_strategy_type", 1);
        // With notifications disabled for the app, loading stops even though every setting passes.
        shadowOf(nm).setNotificationsEnabled(false);
        stopsWith();
        shadowOf(nm).setNotificationsEnabled(true);
        // 23 hours since the last notification is under the 24-hour interval. 25 hours passes that
        // gate, but a first launch 29 minutes ago stops it again.
        stopsWith("outer_last_notify_time", now - 23 * 60 * MIN);
        stopsWith("outer_last_notify_time", now - 25 * 60 * MIN, "outer_first_launch_time", now - 29 * MIN);
        // From here on an exit time is recorded. The post below succeeds while the first launch is
        // still 29 minutes back, so the recorded exit is what gets it past the launch gate. 9
        // minutes since the exit is under the 10-minute interval; at 11 minutes, a show rate of 0
        // stops it instead.
        stopsWith("outer_exit_time", now - 9 * MIN);
        stopsWith("outer_exit_time", now - 11 * MIN, "outer_show_rate", 0);
        put("outer_show_rate", 100);

        // Past the gates: the video loads, then item 0 shows its big image.
        Notification n = post();
        assertEquals(R.layout.ad_notification_image, n.contentView.getLayoutId());
        // The index now points past item 7 to the next item.
        assertEquals(1, prefs.getInt("outer_notify_index", -1));
        awaitStat("\"key\":\"video_load\"");
        awaitStat("\"key\":\"notify_show\",\"ui\":1,\"image\":7");

        // The video is still playable; item 1's image fails, so title, description and default icon.
        put("outer_last_notify_time", now - 25 * 60 * MIN);
        nm.cancelAll();
        n = post();
        assertEquals(R.layout.ad_notification, n.contentView.getLayoutId());
        // With two items, the index wraps from 1 back to 0.
        assertEquals(0, prefs.getInt("outer_notify_index", -1));
        // The failed image drops the UI from 1 to 0 in the report as well as in the layout.
        awaitStat("\"key\":\"notify_show\",\"ui\":0,\"image\":8");
    }

    @Test
    public void theAppsExitHoldsNotificationsForTheExitInterval() throws Exception {
        NotificationDataManager.getInstance(app).insertNoData(items(7));
        put("outer_show_rate", 100, "outer_strategy_type", 3, "outer_exit_interval", 10);
        // Moving on to the next activity is no exit; stopping the last one is.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        // The other activity is still started, so stopping this one leaves outer_exit_time unset.
        first.pause().stop();
        assertEquals(0L, prefs.getLong("outer_exit_time", 0L));
        next.pause().stop();
        long exit = prefs.getLong("outer_exit_time", 0L);
        assertTrue(System.currentTimeMillis() - exit < MIN);

        // An exit less than a minute ago is inside the 10-minute interval, so loading stops.
        // Moving the exit back 11 minutes lets post succeed; if it did not, post would fail on
        // waitFor's 10 s timeout.
        stopsWith();
        put("outer_exit_time", exit - 11 * MIN);
        post();
    }

    @Test
    public void tapPlaysTheVideoAndPassesOnItsResult() throws Exception {
        NotificationDataManager.getInstance(app).insertNoData(items(7));
        // An exit long ago lifts the first 30 minutes.
        put("outer_show_rate", 100, "outer_strategy_type", 3, "outer_notify_ui_type", 1, "outer_exit_time", 1L);
        // The tap is the intent saved in the posted notification's content PendingIntent. It is
        // reused for every tap below.
        Intent tap = shadowOf(post().contentIntent).getSavedIntent();
        prefs.edit().remove("outer_strategy_type").commit(); // the tap waits the fallback 10 s
        List<AdResult> results = new ArrayList<>();
        // Each AdResult the controller passes on is added, so the list size counts plays.
        NotificationAdController.getInstance(app).setCallback(results::add);

        // Playable, an activity in front: plays at once.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The video loaded by post is still playable and an activity is resumed, so the result
        // arrives before onReceive returns.
        new NotificationClickReceiver().onReceive(app, tap);
        assertEquals(1, results.size());
        awaitStat("\"key\":\"notify_click\",\"ui\":1,\"image\":7");

        // Not playable, nothing in front: loads, brings the app forward, plays when an activity resumes.
        activity.pause();
        new NotificationClickReceiver().onReceive(app, tap);
        // Running the main looper's tasks does not play the video while no activity is resumed.
        // Resuming one delivers the second result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        activity.resume();
        assertEquals(2, results.size());

        // A load that outlasts the timeout does not play.
        NotificationClickReceiver late = new NotificationClickReceiver();
        late.onReceive(app, tap);
        // Moves the clock forward 11 s, past the 10 s fallback that the tap waits for.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // the timeout runs on the tap's own thread, which then ends
        ReflectionHelpers.<Handler>getField(late, "mHandler").getLooper().getThread().join(10000);
        assertTrue(ReflectionHelpers.<Boolean>getField(late, "mTimedOut"));
        shadowOf(Looper.getMainLooper()).idle();
        // The load did finish and the ad is playable, yet no result was added after the timeout.
        DuVideoAd ad = DuVideoAdsManager.getVideoAd(app, OuterAdsConstants.VIDEO_SID);
        assertTrue(ad.isAdPlayable());
        assertEquals(2, results.size());
        // each tap's timeout thread has ended
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("no".equals(thread.getName())) {
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /**
     * Builds items whose icon is icon<id>.png, which is never served, and whose image is the
     * served big.png.
     */
    private ArrayList<NotificationAdData> items(int... ids) {
        ArrayList<NotificationAdData> list = new ArrayList<>();
        for (int id : ids) {
            list.add(new NotificationAdData(id, "t" + id, "d" + id, media + "icon" + id + ".png", media + "big.png"));
        }
        return list;
    }

    /**
     * Takes key, value pairs. Boolean values are stored as booleans, Long values as longs, and
     * anything else is cast to Integer. So 100 is stored as an int and now - 60 * MIN as a long.
     * An odd count or a String value throws.
     */
    private void put(Object... keyValues) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                editor.putInt(key, (Integer) value);
            }
        }
        editor.commit();
    }

    /** Writes the settings, then loadNotifyAd must stop before the video loads. */
    private void stopsWith(Object... keyValues) {
        put(keyValues);
        NotificationAdController.getInstance(app).loadNotifyAd();
        // Idling the main looper runs the controller's queued work before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // No playable video shows that the run stopped before loading. This holds only before any
        // post in the same test, because a posted video stays playable.
        assertFalse(DuVideoAdsManager.getVideoAd(app, OuterAdsConstants.VIDEO_SID).isAdPlayable());
    }

    private Notification post() throws Exception {
        NotificationAdController.getInstance(app).loadNotifyAd();
        // Fails through waitFor's timeout unless a notification with id VIDEO_SID appears within
        // 10 s.
        AdTestEnv.waitFor(() -> shadowOf(nm).getNotification(OuterAdsConstants.VIDEO_SID) != null);
        return shadowOf(nm).getNotification(OuterAdsConstants.VIDEO_SID);
    }

    private void awaitStat(String part) throws Exception {
        // Searches the combined text of all recorded stats, so the part can match anywhere in
        // them.
        AdTestEnv.waitFor(() -> env.server.stats.toString().contains(part));
    }

    /**
     * Opens private fields so setUp can reset them. set(null, null) works only on static fields.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
