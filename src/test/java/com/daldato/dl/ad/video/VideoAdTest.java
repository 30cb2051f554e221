/*
 * Robolectric tests that run the video ad SDK against a local AdPlatformServer, which serves
 * placement ad lists and media from a temporary folder and records the stats lines the SDK
 * reports. setUp writes a media file, starts the server, points the SDK's preferences at it and
 * resets the static singletons that outlive each test's Application. Helpers write placement 7's
 * ad list, pump the main looper until a condition holds, and search the recorded stats. The tests
 * cover opening the cache, download checks, ad loading, the show strategy, the video view's states
 * and sizing, and the popup wrapper.
 */
package com.daldato.dl.ad.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.states.DLAdInit;
import com.daldato.dl.utils.DLRequestHelper;
import com.daldato.dl.utils.DownloadHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.NetUtils;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import adplatform.AdPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * The server is started on this folder's root: ads/ holds ad lists and media/ holds the files
     * the ads point at.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AdPlatformServer server;
    private List<String> stats;
    private String base;
    /**
     * Filled by the listener below and polled by await while downloads run on other threads, so a
     * copy-on-write list is used; entries look like "loaded", "clicked" or "error 1001".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final VideoAdListener listener = new VideoAdListener() {
        @Override
        public void onAdLoaded(DLVideoAd ad) {
            events.add("loaded");
        }

        @Override
        public void onError(DLVideoAd ad, AdError error) {
            events.add("error " + error.getErrorCode());
        }

        @Override
        public void onAdClicked(DLVideoAd ad) {
            events.add("clicked");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new File(tmp.getRoot(), "ads").mkdirs();
        // 60000 bytes falls inside the size range the download check accepts, while 49999 is
        // rejected in downloadCachesVideoAndRejectsBadFiles.
        media("ad.mp4", 60000);
        // Port 0 picks a free port, so base must be built from the port the server actually
        // reports.
        server = AdPlatformServer.start(0, tmp.getRoot());
        base = "http://127.0.0.1:" + server.getPort();
        stats = server.stats;
        // The preferences are cleared first so no setting leaks between tests; dl_vd_pid 7 makes
        // the SDK request the list that ads() writes to ads/7.json, and the ad URL ends in "?" so
        // the request query is appended to it.
        prefs().edit().clear().putString("ad_server_url", base + "/adunion/slot/getDlAd?")
                .putString("stats_server_url", base + "/adunion/stats")
                .putInt("report_switch", 2).putInt("dl_vd_pid", 7).commit();
        // The SDK's singletons outlive Robolectric's Application of each test.
        ReflectionHelpers.setStaticField(DLAdInit.class, "initialized", false);
        ReflectionHelpers.setStaticField(VideoAdControler.class, "instance", null);
        // A null cache is how init() tells when DLAdInit has reopened it, and it is what makes a
        // download before init fail.
        ReflectionHelpers.setField(DownloadHelper.getInstance(), "cache", null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private SharedPreferences prefs() {
        return AdSettings.getInstance(app).getPrefs();
    }

    /**
     * setLength sizes the file without writing any content, so even 50 MB files cost little to
     * create.
     */
    private void media(String name, long size) throws Exception {
        File dir = new File(tmp.getRoot(), "media");
        dir.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, name), "rw")) {
            file.setLength(size);
        }
    }

    /** The ad list of placement 7. */
    private void ads(String... ads) throws Exception {
        // With no arguments the list is empty, which the SDK treats as no fill.
        String json = "{\"logId\":\"L7\",\"list\":[" + String.join(",", ads) + "]}";
        Files.write(new File(tmp.getRoot(), "ads/7.json").toPath(), json.getBytes("UTF-8"));
    }

    /** An ad whose video is media/NAME, or an image ad when video is null. */
    private static String ad(int id, String pkg, String video) {
        // The URLs carry a {base} placeholder rather than the port-specific base, because this
        // static helper has no access to it.
        return "{\"id\":" + id + ",\"pkg\":\"" + pkg + "\",\"title\":\"Ad " + id + "\",\"buttonDes\":\"Install\","
                + "\"icon\":\"{base}/media/icon.png\"," + (video == null ? "" : "\"videoUrl\":\"{base}/media/" + video + "\",")
                + "\"url\":\"https://play.google.com/store/apps/details?id=" + pkg + "\"}";
    }

    /**
     * Idling the main looper on each pass runs the callbacks the SDK posts there, and the 20 ms
     * sleep lets server and download threads move on; after 10 seconds the assertion fails with
     * "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private boolean stat(String... parts) {
        // The loop runs over a snapshot of the stats, so lines the server appends meanwhile do not
        // disturb it; a match needs every part inside one line, not parts spread over several.
        for (String line : new ArrayList<>(stats)) {
            if (Arrays.stream(parts).allMatch(line::contains)) {
                return true;
            }
        }
        return false;
    }

    private void init() throws InterruptedException {
        DLAdInit.init(app);
        // DLAdInit opens the download cache asynchronously, so a test must not enqueue or look up
        // downloads until this field is set.
        await(() -> ReflectionHelpers.getField(DownloadHelper.getInstance(), "cache") != null);
    }

    private DLVideoAd loadedAd(Activity activity) throws InterruptedException {
        DLVideoAd ad = new DLVideoAd(activity);
        ad.setAdListener(listener);
        ad.loadAd();
        await(() -> events.contains("loaded"));
        // Clearing the events here means later assertions see only what happened after loading.
        events.clear();
        return ad;
    }

    /**
     * Records the callbacks of one download; the fields are volatile because they are set on
     * download threads and read by await on the test thread.
     */
    private static class Download implements DownloadHelper.DownloadCallback {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile String key;
        volatile Object error;
        volatile boolean cachedBefore;

        @Override
        public void onCompletion(String url, String key, int contentLength, boolean hasCacheBefore) {
            cachedBefore = hasCacheBefore;
            this.key = key;
        }

        @Override
        public void onError(Object error) {
            this.error = error;
        }

        @Override
        public void onProgress(String url, int progress) {
            this.progress.add(progress);
        }
    }

    private Download download(String url) throws InterruptedException {
        Download d = new Download();
        DownloadHelper.getInstance().enqueueDownload(url, d);
        // A non-null key means the download completed; either field ends the wait.
        await(() -> d.key != null || d.error != null);
        return d;
    }

    @Test
    public void initOpensCacheAndTiesShownVideoToItsActivity() throws Exception {
        // Checks that init hands the application to NetUtils, that a loaded ad's video is cached
        // whole, and that the shown video follows the activity's pause, resume and destroy.
        init();
        assertEquals(app, NetUtils.getContext());
        ads(ad(2, "com.ad.two", "ad.mp4"));
        // Switch 3 alone makes a new user's first show only marked (see the steps in
        // showFollowsStrategyThenShowsCountsAndClicks), so dl_vd_new_user 1 lets this show go
        // ahead.
        prefs().edit().putInt("dl_vd_switch", 3).putInt("dl_vd_new_user", 1).commit();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout container = new FrameLayout(controller.get());
        container.setId(View.generateViewId());
        controller.get().setContentView(container);
        DLVideoAd ad = loadedAd(controller.get());

        DownloadHelper helper = DownloadHelper.getInstance();
        File video = helper.getCachedFile(helper.getCacheKey(base + "/media/ad.mp4"));
        assertEquals(60000, video.length());
        // MediaInfo(5000, 0) gives the cached file a 5 second duration with no preparation delay,
        // so the player prepares on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ad.show(container);
        DuVideoView view = VideoAdControler.getInstance().getDuVideoView();
        assertEquals(VideoState.PREPARING, view.getState());
        // Robolectric draws no TextureView, so its SurfaceTexture is handed over here.
        ReflectionHelpers.setField(view, "mSurface", new SurfaceTexture(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isPlaying());

        controller.pause();
        assertEquals(VideoState.PAUSED, view.getState());
        controller.resume();
        assertEquals(VideoState.STARTED, view.getState());
        // After destroy the view must have dropped to IDLE and stopped playing.
        controller.pause().stop().destroy();
        assertEquals(VideoState.IDLE, view.getState());
        assertFalse(view.isPlaying());
    }

    @Test
    public void downloadCachesVideoAndRejectsBadFiles() throws Exception {
        Download early = new Download();
        DownloadHelper.getInstance().enqueueDownload(base + "/media/ad.mp4", early);
        // Before init the cache has no base directory, so the error is reported at once, with no
        // need to wait.
        assertEquals("base dir empty", early.error);

        // 30 MB is 31457280 bytes; 30 MB times 100 is past Integer.MAX_VALUE, so this file checks
        // the progress arithmetic.
        media("big.mp4", 30L << 20);
        media("small.mp4", 49999);
        media("huge.mp4", (50L << 20) + 1);
        init();
        String url = base + "/media/big.mp4";
        Download d = download(url);
        assertNull(d.error);
        assertEquals(d.key, DownloadHelper.getInstance().getCacheKey(url));
        assertEquals(30L << 20, DownloadHelper.getInstance().getCachedFile(d.key).length());
        // past 21 MB an int percent would overflow and stop the progress short of 100
        assertEquals(100, (int) d.progress.get(d.progress.size() - 1));

        // opened again, as at the next start: the cached file completes at once
        DownloadHelper.getInstance().init(app, ".ducache" + File.separator + ".dlVideo");
        Download again = download(url);
        assertTrue(again.cachedBefore);
        assertTrue(again.progress.isEmpty());

        // An ad list answer, a file 1 byte short of 50000, a file 1 byte past 50 MB and a missing
        // file each fail and leave no cache key behind.
        for (String bad : new String[]{"/adunion/slot/getDlAd?sid=7", "/media/small.mp4", "/media/huge.mp4",
                "/media/missing.mp4"}) {
            assertNotNull(bad, download(base + bad).error);
            assertNull(bad, DownloadHelper.getInstance().getCacheKey(base + bad));
        }
        // a failed answer leaves no edit open: once the file is there, it downloads
        media("missing.mp4", 60000);
        assertNull(download(base + "/media/missing.mp4").error);
    }

    @Test
    public void loadDropsInstalledAppsAndDownloadsFirstVideo() throws Exception {
        // Covers no fill, offline loading, filtering out installed apps, reuse of a cached ad, and
        // a list that arrives during a download.
        init();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.ad.installed";
        // Any ad for this package must be skipped and reported as installed.
        shadowOf(app.getPackageManager()).installPackage(installed);
        DLVideoAd ad = new DLVideoAd(Robolectric.buildActivity(Activity.class).setup().get());
        ad.setAdListener(listener);
        // an empty list, and a list of installed apps only, are no fill
        for (String[] list : new String[][] {{}, {ad(1, "com.ad.installed", "other.mp4")}}) {
            events.clear();
            ads(list);
            ad.loadAd();
            await(() -> events.contains("error 1001"));
        }
        events.clear();
        ads(ad(1, "com.ad.installed", "other.mp4"), ad(2, "com.ad.two", "ad.mp4"));

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the load fails as soon as the main looper runs, before any
        // request is sent.
        shadowOf(network).setActiveNetworkInfo(null);
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error 1000"), events);

        shadowOf(network).setActiveNetworkInfo(online);
        events.clear();
        ad.loadAd();
        await(() -> events.contains("loaded"));
        assertTrue(ad.isReadyToShow());
        // Only the first ad left after dropping the installed one has its video downloaded; the
        // installed app's other.mp4 is never fetched.
        assertNotNull(DownloadHelper.getInstance().getCacheKey(base + "/media/ad.mp4"));
        assertNull(DownloadHelper.getInstance().getCacheKey(base + "/media/other.mp4"));
        await(() -> stat("is_installed", "com.ad.installed"));

        // a valid cached ad is loaded at once, with no request
        events.clear();
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded"), events);

        // a new list that arrives while a download runs still loads its first video
        events.clear();
        VideoAdCacheManager cache = ReflectionHelpers.getField(VideoAdControler.getInstance(), "cacheManager");
        // A fake progress call for other.mp4 makes the cache manager see a download as running
        // when the new list is delivered to it.
        cache.onProgress(base + "/media/other.mp4", 10);
        DLRequestHelper.loadNetAd(app, 7, cache);
        await(() -> events.contains("loaded"));
    }

    @Test
    public void showFollowsStrategyThenShowsCountsAndClicks() throws Exception {
        ads(ad(3, "com.ad.three", null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        DLVideoAd ad = new DLVideoAd(activity);
        ad.setAdListener(listener);
        // Showing before any load fails with no fill.
        ad.show(container);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error 1001"), events);
        events.clear();
        ad.loadAd();
        await(() -> events.contains("loaded"));

        // Each step changes one setting; the network is mobile, not wifi.
        Object[][] steps = {
                {"dl_vd_switch", 0, 5},          // switched off
                {"dl_vd_switch", 3, 1},          // a new user's first show is only marked
                {"dl_vd_show_total", 2, 3},      // with dl_vd_show_num 2 below
                {"dl_vd_show_total", 0, 2},      // with the last show just now, interval 60 s
                {"dl_vd_switch", 1, 5},          // wifi only
        };
        // These values persist across the steps, so each step's setting adds to the ones set
        // before it.
        long now = System.currentTimeMillis();
        prefs().edit().putInt("dl_vd_show_num", 2).putLong("dl_vd_show_time", now)
                .putLong("dl_vd_interval", 60000).commit();
        // Each refusal must report error 3002, add nothing to the container and send a show stat
        // whose fail code is the step's third value; for example step 3 sets dl_vd_show_total 2,
        // which dl_vd_show_num 2 has already reached, so fail code 3 is reported.
        for (Object[] step : steps) {
            events.clear();
            prefs().edit().putInt((String) step[0], (Integer) step[1]).commit();
            ad.show(container);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("error 3002"), events);
            assertEquals(0, container.getChildCount());
            await(() -> stat("\"show\"", "\"fail\":" + step[2]));
        }
        // The new user's marked first show in step 2 is what set this to 1.
        assertEquals(1, prefs().getInt("dl_vd_new_user", 0));

        events.clear();
        // Switch 2 passes, and a last show 61 s ago is past the 60 s interval, so this show goes
        // ahead.
        prefs().edit().putInt("dl_vd_switch", 2).putLong("dl_vd_show_time", now - 61000).commit();
        ad.show(container);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        // A successful show raises the count from 2 to 3 and stores the current time as the last
        // show.
        assertEquals(3, prefs().getInt("dl_vd_show_num", 0));
        assertTrue(prefs().getLong("dl_vd_show_time", 0) >= now);
        assertEquals("Ad 3", ((TextView) container.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Install", ((TextView) container.findViewById(R.id.tv_action)).getText().toString());
        // The ad has no videoUrl, so the media frame holds an ImageView, not a video view.
        assertTrue(((FrameLayout) container.findViewById(R.id.frame_container)).getChildAt(0) instanceof ImageView);
        // A shown ad is used up and is not ready to show again until it is reloaded.
        assertFalse(ad.isReadyToShow());
        await(() -> stat("\"show\"", "\"fail\":0"));

        container.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("clicked"), events);
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The click turns the https Play link into a market link aimed at the Play Store app, and
        // reports both tctc and tctp stats.
        assertEquals("market://details?id=com.ad.three", play.getDataString());
        assertEquals("com.android.vending", play.getPackage());
        await(() -> stat("tctc", "com.ad.three") && stat("tctp", "com.ad.three"));

        // a listener cleared while its event waits on the main thread gets nothing
        ad.show(container);
        ad.setAdListener(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoViewMovesThroughStatesAndFitsAspectRatio() throws Exception {
        // The view is driven straight through its state machine, with a 1280x720 video of 10
        // seconds.
        Uri uri = Uri.parse("file:///sdcard/v.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
        });
        DuVideoView view = new DuVideoView(app);
        List<String> states = new ArrayList<>();
        view.setVideoStateChangeListener(new VideoStateListener() {
            @Override
            public void onStateChange(VideoState currentState, VideoState targetState) {
                states.add(currentState + "/" + targetState);
            }

            @Override
            public void onSeekComplete(int position, int seekTo) {
                states.add("seek " + position + "->" + seekTo);
            }
        });
        view.setup(uri);
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setField(view, "mSurface", new SurfaceTexture(0));
        view.start();
        view.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        view.pause();
        view.stop();
        view.start();
        shadowOf(Looper.getMainLooper()).idle();
        view.stopComplete();
        // The second start follows a stop, so the player is prepared again, and the earlier seek
        // target of 4000 ms is applied again once it starts; stopComplete then passes through
        // PLAYBACK_COMPLETED to IDLE.
        assertEquals(Arrays.asList("PREPARING/IDLE", "PREPARED/IDLE", "STARTED/STARTED", "seek 0->4000",
                "PAUSED/STARTED", "IDLE/IDLE", "PREPARING/STARTED", "PREPARED/STARTED", "STARTED/STARTED",
                "seek 0->4000", "PLAYBACK_COMPLETED/STARTED", "IDLE/IDLE"), states);

        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        // At 16:9 a width of 1080 gives a height of 1080 * 720 / 1280 = 607.5, truncated to 607,
        // even though 1080 was allowed.
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(607, view.getMeasuredHeight());
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST));
        assertEquals(640, view.getMeasuredWidth());
        // AT_MOST 640 gives 640 wide and 640 * 720 / 1280 = 360 high.
        assertEquals(360, view.getMeasuredHeight());
    }

    @Test
    public void videoViewStartsOncePreparedAndDropsAFailedPlayer() throws Exception {
        // The players act as on a device: a call in a state that does not allow it is an error.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Uri uri = Uri.parse("file:///sdcard/v.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        DuVideoView view = new DuVideoView(app);
        ReflectionHelpers.setField(view, "mSurface", new SurfaceTexture(0));
        view.setup(uri);
        // start comes before the player is prepared, which an emulating player rejects, so the
        // view must hold the start until prepared.
        view.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isPlaying());

        view.setup(Uri.parse("file:///sdcard/missing.mp4"));
        // A missing file puts the view in ERROR right away, during setup.
        assertEquals(VideoState.ERROR, view.getState());
        view.pause();
        // Leaving ERROR through pause releases the failed player and returns the view to IDLE.
        assertEquals(VideoState.IDLE, view.getState());

        // a video from the app's assets has no frame retriever
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        DuVideoView asset = new DuVideoView(app);
        // The provider answers for any source, so an asset Uri can prepare like a file.
        asset.setup(Uri.parse("asset:///xiaoxiong_blue_port.png"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoState.PREPARED, asset.getState());
        assertNull(asset.getFrameBitmap(0, 0));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void wrapperShowsAdInPopupAtPosition() throws Exception {
        ads(ad(3, "com.ad.three", null));
        prefs().edit().putInt("dl_vd_switch", 3).putInt("dl_vd_new_user", 1).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DLVideoAdWrapper wrapper = new DLVideoAdWrapper(activity, 10, 200);
        wrapper.setAdListener(listener);
        wrapper.loadAd();
        await(() -> events.contains("loaded"));
        assertTrue(wrapper.isReadyToShow());

        wrapper.show();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = ReflectionHelpers.getField(wrapper, "popupWindow");
        FrameLayout container = ReflectionHelpers.getField(wrapper, "container");
        assertTrue(popup.isShowing());
        assertEquals("Ad 3", ((TextView) container.findViewById(R.id.tv_title)).getText().toString());
        // The popup's root view carries the window's LayoutParams, whose x and y are the wrapper's
        // position.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(10, params.x);
        assertEquals(200, params.y);

        // setPosition changes the same LayoutParams object, so the fields read before show the new
        // position.
        wrapper.setPosition(30, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, params.x);
        assertEquals(100, params.y);

        wrapper.hide();
        assertFalse(popup.isShowing());
        wrapper.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // destroy must take the ad's views out of the container.
        assertEquals(0, container.getChildCount());

        // made and destroyed on another thread, before its posted init has run
        DLVideoAdWrapper[] late = new DLVideoAdWrapper[1];
        // A wrapper built off the main thread posts its setup there; destroying it before that
        // runs must keep the posted setup from adding a layout listener to the activity's root
        // view.
        Thread thread = new Thread(() -> {
            late[0] = new DLVideoAdWrapper(activity, 0, 0);
            late[0].destroy();
        });
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        Object info = ReflectionHelpers.getField(activity.getWindow().getDecorView().getRootView(), "mListenerInfo");
        List<?> layoutListeners = ReflectionHelpers.getField(info, "mOnLayoutChangeListeners");
        assertFalse(layoutListeners.contains(ReflectionHelpers.getField(late[0], "layoutChangeListener")));
    }
}
