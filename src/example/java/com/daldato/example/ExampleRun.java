/*
 * Drives the example app end to end in one Robolectric test. ConfiguredApp starts a local ad
 * platform server and writes the SDK's preferences before ExampleApp's own startup runs. run()
 * then goes through the splash, the main page, the video, popup, interstitial and notification
 * ads, and the logs and stats. Progress is judged by MainActivity.LOG, which await() polls while
 * idling the main looper, so each simulated tap is followed by a wait for the line the app says in
 * response. The server and its base URL are static fields: the application class sets them, and
 * the test reads cached files and stats through them and stops the server at the end.
 */
package com.daldato.example;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.interstitial.InterstitialAdActivity;
import com.daldato.dl.ad.video.DuVideoView;
import com.daldato.dl.ad.video.VideoAdControler;
import com.daldato.dl.utils.DownloadHelper;
import com.daldato.outerads.OuterAdsConstants;
import com.daldato.outerads.ad.notification.NotificationAdData;
import com.daldato.outerads.ad.notification.NotificationDataManager;
import com.du.splashscreen.DuSplashActivity;
import com.duapps.ad.base.AdSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import adplatform.AdPlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric, the host here: this class plays the device (it starts
 * the activities the app asks for) and the user (taps), and prints what happened.
 * Start it with: mvn -B -ntp -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRun.ConfiguredApp.class, qualifiers = "w480dp-h800dp")
public class ExampleRun {
    /**
     * Static because Robolectric builds the application object itself, so ConfiguredApp can only
     * hand the server to the test through a shared field.
     */
    private static AdPlatformServer server;
    private static String base;

    /**
     * The app as the ad platform's configuration leaves it: the stand-in server started on
     * 127.0.0.1 and the SDK's settings written before the app starts.
     */
    public static class ConfiguredApp extends ExampleApp {
        @Override
        public void onCreate() {
            // The server and the preferences come first so they are in place when super.onCreate
            // starts the SDK.
            try {
                // Port 0 asks for any free port, read back below through getPort(); the server's
                // data directory is named by the system property example.data.
                server = AdPlatformServer.start(0, new File(System.getProperty("example.data")));
            } catch (IOException e) {
                // A server that cannot start makes the application's onCreate fail, so the test
                // stops before any activity is built.
                throw new IllegalStateException(e);
            }
            base = "http://127.0.0.1:" + server.getPort();
            // commit(), unlike apply(), writes synchronously, so the values are stored before
            // super.onCreate; the splash_config values switch 1 and s_time 2 are what the first
            // step expects, a splash that opens the main page after 2 s.
            AdSettings.getInstance(this).getPrefs().edit()
                    .putString("ad_server_url", base + "/adunion/slot/getDlAd?")
                    .putString("stats_server_url", base + "/adunion/stats")
                    .putInt("report_switch", 2).putString("pk", "example").putString("client_key", "example-key")
                    .putInt("dl_vd_pid", 101).putInt("dl_vd_switch", 3).putInt("dl_vd_show_total", 5)
                    .putInt("dl_is_pid", 102).putInt("dl_is_mode", 3).putInt("dl_is_show_total", 3)
                    .putString("splash_config", "{\"switch\":1,\"s_time\":2}")
                    .putInt("outer_strategy_type", 3).putInt("outer_show_rate", 100)
                    .putInt("outer_notify_interval", 24).putInt("outer_notify_ui_type", 1)
                    .putInt("outer_click_timeout", 10).commit();
            // Two notification ads whose icon and banner point at the local server are stored
            // before startup; the notification step later expects one of them to be posted.
            NotificationDataManager.getInstance(this).insertNoData(new ArrayList<NotificationAdData>(Arrays.asList(
                    new NotificationAdData(3001, "Castle Defense", "Build towers, stop the waves",
                            base + "/media/icon.png", base + "/media/banner.png"),
                    new NotificationAdData(3002, "Word Hunt", "Find the hidden words",
                            base + "/media/icon.png", base + "/media/banner.png"))));
            super.onCreate();
        }
    }

    private static void step(String what) {
        // A blank line and a "== " header give the output one section per user action.
        System.out.println();
        System.out.println("== " + what);
    }

    /** Runs the main looper until the app has said this, for up to 20 s. */
    private static void await(String line) throws InterruptedException {
        // The log is checked before the deadline, so a line already in LOG returns at once;
        // contains compares whole entries, so the text must match what MainActivity.say received
        // exactly.
        long end = System.currentTimeMillis() + 20000;
        while (!MainActivity.LOG.contains(line)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the example never said: " + line);
            }
            // Idling runs work posted to the main thread, such as listener callbacks; the 20 ms
            // sleep gives work on other threads time to post its results between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The steps depend on state left by earlier ones, such as the cached video, the first shows
     * already marked and the activity references, so they must run in this order.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        step("splash screen (switch 1, 2 s)");
        // setup() takes the splash through create, start and resume; the printout only tells
        // whether the dulogo view exists in its layout.
        ActivityController<DuSplashActivity> splash = Robolectric.buildActivity(DuSplashActivity.class).setup();
        System.out.println("splash shows its mascot: " + (splash.get().findViewById(R.id.dulogo) != null));
        // Advancing the main looper's clock by 2 s matches s_time 2 in splash_config; Robolectric
        // records started activities instead of launching them, so the main page's intent is read
        // back here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = shadowOf(app).getNextStartedActivity();
        System.out.println("after 2 s the splash opens " + main.getComponent().getClassName());
        splash.pause();

        step("main page: the ads load");
        // As on a device, the main page starts before the splash stops: no exit of the app.
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class, main).setup();
        splash.stop().destroy();
        // Kept to reach the package-private buttons, container and popup that MainActivity
        // exposes.
        MainActivity activity = page.get();
        // Both ads start loading in MainActivity.onCreate; waiting for both means the later taps
        // act on loaded ads.
        await("video ad loaded");
        await("interstitial ad loaded");

        step("the user taps 'Video ad' twice: a new user's first show is only marked");
        activity.videoButton.performClick();
        // The first tap is answered with error 3002, which MainActivity's error() formats exactly
        // as awaited here.
        await("video ad error 3002 (Blocked By Show Strategy)");
        DownloadHelper downloads = DownloadHelper.getInstance();
        // The video was downloaded during loading into DownloadHelper's cache, keyed from its URL
        // on the local server; its length shows whether it arrived.
        File video = downloads.getCachedFile(downloads.getCacheKey(base + "/media/video.mp4"));
        System.out.println("cached video: " + video.length() + " bytes");
        // ShadowMediaPlayer knows nothing of a file until given its media info: a duration of 5000
        // ms and a preparation delay of 0 ms let the video view prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        activity.videoButton.performClick();
        // The view exists only after the second show and is taken from VideoAdControler's
        // singleton.
        DuVideoView view = VideoAdControler.getInstance().getDuVideoView();
        // The device hands the video view its surface once it is drawn.
        ReflectionHelpers.setField(view, "mSurface", new SurfaceTexture(0));
        // Idling lets the view act on the surface it was just given before its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("video view: " + view.getState() + ", playing " + view.isPlaying());

        step("the user taps the video ad");
        // A tap on the container stands for the user tapping the ad; the activity it starts
        // carries the click link as its data string.
        activity.videoContainer.performClick();
        await("video ad clicked");
        System.out.println("opened: " + shadowOf(app).getNextStartedActivity().getDataString());

        step("the user taps 'Popup video ad'");
        // Each tap makes and loads a new popup; MainActivity's listener shows it once it has
        // loaded.
        activity.popupButton.performClick();
        await("popup video ad loaded");
        shadowOf(Looper.getMainLooper()).idle();
        // The PopupWindow is read by reflection from the wrapper's popupWindow field to see
        // whether it is showing.
        System.out.println("popup showing: " + ((android.widget.PopupWindow)
                ReflectionHelpers.getField(activity.popup, "popupWindow")).isShowing());
        activity.popup.hide();

        step("the user taps 'Interstitial ad' twice: its first trigger is only marked");
        // As with the video, the first show is answered with 3002; the second asks for
        // InterstitialAdActivity, which is built here from the recorded intent.
        activity.interstitialButton.performClick();
        await("interstitial ad error 3002 (Blocked By Show Strategy)");
        activity.interstitialButton.performClick();
        // The page pauses before the ad screen is created, as on a device.
        page.pause();
        ActivityController<InterstitialAdActivity> screen = Robolectric.buildActivity(
                InterstitialAdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await("interstitial ad displayed");
        // tv_action is the ad's button; its listener reports the click and tells the controller,
        // which passes it to the app as "interstitial ad clicked".
        screen.get().findViewById(R.id.tv_action).performClick();
        await("interstitial ad clicked");
        // Close finishes the screen; pausing it, resuming the page and only then stopping and
        // destroying it follows a device's order, and onDestroy of a finishing screen reports the
        // dismissal awaited next.
        screen.get().findViewById(R.id.tv_close).performClick();
        screen.pause();
        page.resume();
        screen.stop().destroy();
        await("interstitial ad dismissed");

        step("the user taps 'Notification ad' (within 30 minutes of the first launch: nothing)");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This tap comes within 30 minutes of the first launch, so no notification is expected, as
        // the step's title says.
        activity.notificationButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("notification posted: " + (shadowOf(nm).getNotification(OuterAdsConstants.VIDEO_SID) != null));
        step("31 minutes later the user taps it again");
        // Moving the stored first launch time back 31 × 60 × 1000 = 1 860 000 ms passes the
        // 30-minute limit without waiting.
        AdSettings.getInstance(app).getPrefs().edit()
                .putLong("outer_first_launch_time", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        activity.notificationButton.performClick();
        // Polls like await, but on the NotificationManager, for up to 20 s, since the ad's loading
        // finishes off the calling path.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(nm).getNotification(OuterAdsConstants.VIDEO_SID) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Notification notification = shadowOf(nm).getNotification(OuterAdsConstants.VIDEO_SID);
        // Compares the notification's layout with ad_notification_image to tell which layout it
        // uses.
        System.out.println("notification posted, big image: "
                + (notification.contentView.getLayoutId() == R.layout.ad_notification_image));
        step("the user taps the notification");
        // Sending the content intent stands for the user's tap; the awaited line comes from the
        // callback MainActivity set on NotificationAdController.
        notification.contentIntent.send();
        await("notification video played to its end");

        step("events logged (analytics stand-ins)");
        // ShadowLog keeps everything written to android.util.Log; only the two analytics tags are
        // printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("AppEventsLogger") || item.tag.equals("AppsFlyerLib")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        step("stats the stand-in server received");
        // A fixed 1.5 s pause lets stats still being sent reach the server; the list is read under
        // its own lock because the server also uses it.
        Thread.sleep(1500);
        synchronized (server.stats) {
            System.out.println(server.stats.size() + " stats events (each printed above as STATS)");
        }
        // The page and then the server are shut down last, after all output.
        page.pause().stop().destroy();
        server.stop();
    }
}
