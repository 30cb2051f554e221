/*
 * Robolectric tests of the interstitial ad flow against a local AdPlatformServer serving files
 * from a temporary folder. setUp writes two ads for slot 7, points the SDK's ad and stats URLs at
 * that server, clears the saved settings and resets the controller singleton. It also records each
 * listener callback as text in events. The tests then load, show and click, and check the
 * callbacks, the started activities, the preferences and the stats POSTs captured in server.stats.
 * The await helpers poll while draining the main looper, because loads and stats complete on other
 * threads.
 */
package com.daldato.dl.ad.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.states.DLAdInit;
import com.duapps.ad.AdError;
import com.duapps.ad.base.AdSettings;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import adplatform.AdPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControlerTest {
    /**
     * Two ads with market links for com.ad.one and com.ad.two. The tests expect com.ad.one to be
     * offered first, and com.ad.two once com.ad.one has been shown or installed.
     */
    private static final String ADS = "{\"logId\":\"L1\",\"list\":["
            + "{\"id\":1,\"pkg\":\"com.ad.one\",\"title\":\"One\",\"buttonDes\":\"Get one\","
            + "\"bkgImg\":\"{base}/media/bkg.png\",\"url\":\"market://details?id=com.ad.one\"},"
            + "{\"id\":2,\"pkg\":\"com.ad.two\",\"title\":\"Two\",\"buttonDes\":\"Get two\","
            + "\"bkgImg\":\"{base}/media/bkg.png\",\"url\":\"market://details?id=com.ad.two\"}]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AdPlatformServer server;
    private Application app;
    private SharedPreferences prefs;
    private DLInterstitialAd ad;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // media/bkg.png is the file the ads' bkgImg points at, and ads/ holds the slot answers
        // written by writeAds.
        new File(tmp.getRoot(), "media").mkdirs();
        new File(tmp.getRoot(), "ads").mkdirs();
        Files.copy(Paths.get("src/main/res/drawable/defualt_notification_icon.png"),
                tmp.getRoot().toPath().resolve("media/bkg.png"));
        writeAds(ADS);
        server = AdPlatformServer.start(0, tmp.getRoot());
        // Both server URLs in the settings are built on this base, so every request and stat goes
        // to the local server.
        String base = "http://127.0.0.1:" + server.getPort();
        app = RuntimeEnvironment.getApplication();
        // DLAdInit.init sets up the SDK, including the context that NetUtils.getContext returns.
        DLAdInit.init(app);
        prefs = AdSettings.getInstance(app).getPrefs();
        // commit writes at once, so the settings hold before the first load. report_switch 2 turns
        // on every stat, including the is_installed and clz stats checked later, and dl_is_pid 7
        // picks the slot served from ads/7.json.
        prefs.edit().clear().putString("ad_server_url", base + "/adunion/slot/getDlAd?")
                .putString("stats_server_url", base + "/adunion/stats")
                .putInt("report_switch", 2).putInt("dl_is_pid", 7).commit();
        // The controller is a process singleton holding the last test's context and cache.
        Field instance = InterstitialControler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ad = new DLInterstitialAd(app);
        ad.setAdListener(new InterstitialAdListener() {
            public void onAdLoaded(DLInterstitialAd a) { events.add("loaded"); }
            public void onAdClicked(DLInterstitialAd a) { events.add("clicked"); }
            public void onInterstitialDisplayed(DLInterstitialAd a) { events.add("displayed"); }
            public void onInterstitialDismissed(DLInterstitialAd a) { events.add("dismissed"); }
            // Each callback is recorded as a string; errors carry their code, such as error 1001.
            public void onError(DLInterstitialAd a, AdError e) { events.add("error " + e.getErrorCode()); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void writeAds(String json) throws Exception {
        // Overwrites slot 7's answer, so a test can change what the next load fetches.
        Files.write(tmp.getRoot().toPath().resolve("ads/7.json"), json.getBytes("UTF-8"));
    }

    private void await(String what, Callable<Boolean> done) throws Exception {
        // Polls up to 100 times, 100 ms apart, for about ten seconds. Each round idles the main
        // looper so posted callbacks run, and the final check fails with what as its message.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.call());
    }

    /** Waits for a stats POST holding all the parts. */
    private void awaitStat(final String... parts) throws Exception {
        await(String.join(" ", parts), () -> {
            synchronized (server.stats) {
                for (String line : server.stats) {
                    boolean all = true;
                    for (String part : parts) {
                        // A line matches only when it holds every part, so parts from different
                        // POSTs never combine.
                        all &= line.contains(part);
                    }
                    if (all) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private void show(String event) throws Exception {
        events.clear();
        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first callback after show is compared; null means no callback came.
        assertEquals(event, events.isEmpty() ? null : events.get(0));
    }

    private Intent showStarted() {
        ad.show();
        // Robolectric records started activities instead of launching them, so a show that passes
        // every check leaves an InterstitialAdActivity intent here.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private void loadAds() throws Exception {
        ad.load();
        await("loaded", () -> events.contains("loaded"));
    }

    @Test
    public void loadReportsOfflineAndNoFillThenRequestsAndPrefetchesThenUsesTheCache() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the test expects error 1000 after a single looper idle.
        shadowOf(cm).setActiveNetworkInfo(null);
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error 1000]", events.toString());
        shadowOf(cm).setActiveNetworkInfo(network);

        // An empty list makes the next load end in error 1001 and a nofill stat for sid 7.
        writeAds("{\"logId\":\"L0\",\"list\":[]}");
        ad.load();
        awaitStat("\"key\":\"nofill\"", "\"sid\":7");
        await("no fill", () -> events.contains("error 1001"));
        assertEquals("[error 1000, error 1001]", events.toString());

        writeAds(ADS);
        loadAds();
        final String bkg = "http://127.0.0.1:" + server.getPort() + "/media/bkg.png";
        // A successful load also fetches the ad's bkgImg into the image loader's disk cache, and
        // this waits for that file to exist.
        await("bkgImg prefetched", () -> ImageLoader.getInstance().getDiskCache().get(bkg) != null
                && ImageLoader.getInstance().getDiskCache().get(bkg).exists());

        events.clear();
        // With ads cached, load answers loaded after one looper idle and sends a cache stat with
        // result OK.
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded]", events.toString());
        awaitStat("\"key\":\"cache\"", "\"result\":\"OK\"");
    }

    @Test
    public void showFollowsModeFirstTriggerCapAndInterval() throws Exception {
        // A show before any load gives error 1001.
        show("error 1001");
        loadAds();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Mode 1 without a VPN refuses the show with error 3002 and fail code 5, and still sends
        // an invoke_show stat naming the first ad.
        prefs.edit().putInt("dl_is_mode", 1).commit();
        show("error 3002");
        awaitStat("\"key\":\"show\"", "\"fail\":5");
        awaitStat("\"key\":\"invoke_show\"", "com.ad.one");

        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The active network now reports a VPN transport, and mode 2 with it is refused with fail
        // 5 as well.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        prefs.edit().putInt("dl_is_mode", 2).commit();
        // Clearing the captured stats keeps the earlier fail 5 from satisfying the next wait.
        server.stats.clear();
        show("error 3002");
        awaitStat("\"key\":\"show\"", "\"fail\":5");

        // Mode 1 with a VPN passes; the first trigger is only marked.
        prefs.edit().putInt("dl_is_mode", 1).commit();
        show("error 3002");
        awaitStat("\"key\":\"show\"", "\"fail\":1");
        assertEquals(1, prefs.getInt("dl_is_first_trigger", 0));

        // The second trigger starts the ad screen with the first ad, counts one show and stores
        // its time.
        Intent started = showStarted();
        assertTrue(started.getStringExtra("ad_info").contains("com.ad.one"));
        assertEquals(1, prefs.getInt("dl_is_show_num", 0));
        assertTrue(prefs.getLong("dl_is_show_time", 0) > 0);

        // A 60-second interval right after a show makes the next show fail with code 2, and that
        // stat already names com.ad.two.
        prefs.edit().putLong("dl_is_interval", 60000).commit();
        show("error 3002");
        awaitStat("\"key\":\"show\"", "com.ad.two", "\"fail\":2");

        // With the interval at 0 but a total of 1 already reached, the show fails with code 3.
        prefs.edit().putLong("dl_is_interval", 0).putInt("dl_is_show_total", 1).commit();
        show("error 3002");
        awaitStat("\"key\":\"show\"", "com.ad.two", "\"fail\":3");

        // Raising the total to 2 lets the second ad show. With both ads shown, nothing is left and
        // the next show reports error 1001.
        prefs.edit().putInt("dl_is_show_total", 2).commit();
        assertTrue(showStarted().getStringExtra("ad_info").contains("com.ad.two"));
        show("error 1001");

        // a listener cleared while its event waits on the main thread gets nothing
        ad.show();
        ad.setAdListener(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adScreenShowsReportsClickAndClose() throws Exception {
        loadAds();
        // Mode 3, with the first trigger already marked, lets the first show start the screen.
        prefs.edit().putInt("dl_is_mode", 3).putInt("dl_is_first_trigger", 1).commit();
        ActivityController<InterstitialAdActivity> screen =
                Robolectric.buildActivity(InterstitialAdActivity.class, showStarted()).setup();
        InterstitialAdActivity activity = screen.get();
        assertEquals("One", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Get one", ((TextView) activity.findViewById(R.id.tv_action)).getText().toString());
        assertEquals("Close", ((TextView) activity.findViewById(R.id.tv_close)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("displayed"));
        // A displayed ad reports a show stat with fail 0.
        awaitStat("\"key\":\"show\"", "com.ad.one", "\"fail\":0");

        // Clicking the action button reports a tctc stat and opens the ad's market link in the
        // package com.android.vending.
        activity.findViewById(R.id.tv_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("clicked"));
        awaitStat("\"key\":\"tctc\"", "com.ad.one");
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", play.getPackage());
        assertEquals("market://details?id=com.ad.one", play.getDataString());

        activity.findViewById(R.id.tv_close).performClick();
        assertTrue(activity.isFinishing());
        // The lifecycle is driven through pause, stop and destroy before the dismissed callback
        // and the clz stat are expected.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("dismissed"));
        awaitStat("\"key\":\"clz\"", "com.ad.one");
    }

    @Test
    public void readyDropsInstalledAndShownAdsAndNoAdTypeUsesItsOwnSettings() throws Exception {
        loadAds();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.ad.one";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.ad.one";
        // With com.ad.one installed, isReadyToShow stays true because com.ad.two remains, and an
        // is_installed stat names com.ad.one.
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertTrue(ad.isReadyToShow());
        awaitStat("\"key\":\"is_installed\"", "com.ad.one");

        // "is" stays at mode 0, which would block every show.
        prefs.edit().putInt("dl_is_no_ad_mode", 3).commit();
        // The is_no_ad strategy reads its settings under dl_is_no_ad_ keys. Mode 3 with no first
        // trigger marked only marks it, giving fail 1, and counts one daily trigger.
        ad.setStrategy("is_no_ad");
        show("error 3002");
        awaitStat("\"key\":\"show\"", "com.ad.two", "\"fail\":1");
        assertEquals(1, prefs.getInt("dl_is_no_ad_daily_count", 0));

        assertTrue(showStarted().getStringExtra("ad_info").contains("com.ad.two"));
        assertEquals(1, prefs.getInt("dl_is_no_ad_show_num", 0));
        assertTrue(prefs.getLong("dl_is_no_ad_show_time", 0) > 0);
        // The dl_is_ show count stays 0, so the two strategies keep separate counts. With
        // com.ad.one installed and com.ad.two shown, no ad is ready.
        assertEquals(0, prefs.getInt("dl_is_show_num", 0));
        assertFalse(ad.isReadyToShow());
    }
}
