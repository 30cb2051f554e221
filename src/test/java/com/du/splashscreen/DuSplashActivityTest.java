/*
 * Tests DuSplashActivity and DuScreenSetting under Robolectric: setMainPage's checks, how
 * loadConfig reads the splash_config JSON, and the layout, timing, main page launch and show
 * report of the two switch modes. setUp resets DuScreenSetting's static fields, starts a stats
 * server and registers MainPage in the package manager. config writes the JSON and reloads it, so
 * an activity built afterwards reads the new values.
 */
package com.du.splashscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.duapps.ad.base.AdSettings;
import com.daldato.dl.ad.states.DLAdInit;

import adplatform.AdPlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DuSplashActivityTest {
    public static class MainPage extends Activity {
    }

    private Application app;
    private AdPlatformServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DLAdInit.init(app);
        // These statics persist across tests, so each test starts from mode 0 and a duration of 3.
        DuScreenSetting.switchMode = 0;
        DuScreenSetting.showDuration = 3L;
        // Only the stats URL is set here, so the server sees stats but no ad requests.
        server = AdPlatformServer.start(0, new File("target"));
        AdSettings.getInstance(app).getPrefs().edit().clear()
                .putString("stats_server_url", "http://127.0.0.1:" + server.getPort() + "/adunion/stats")
                .putInt("report_switch", 1).commit();
        // the app declares its main page
        ActivityInfo info = new ActivityInfo();
        info.name = MainPage.class.getName();
        info.packageName = app.getPackageName();
        // Without this registration, setMainPage would refuse MainPage the same way it refuses the
        // undeclared Activity.class below.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void config(String json) {
        AdSettings.getInstance(app).getPrefs().edit().putString("splash_config", json).commit();
        DuScreenSetting.loadConfig(app);
    }

    private static int bg(DuSplashActivity a) {
        // Expects the container's background to be a plain ColorDrawable; any other drawable
        // throws ClassCastException.
        return ((ColorDrawable) a.container.getBackground()).getColor();
    }

    @Test
    public void setMainPageRefusesNullAndUndeclaredPages() {
        try {
            // Both refusals are NullPointerExceptions, told apart only by their message.
            DuSplashActivity.setMainPage(DuScreenSetting.Theme.WHITE, null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("please set your main page", e.getMessage());
        }
        try {
            DuSplashActivity.setMainPage(DuScreenSetting.Theme.WHITE, Activity.class);
            fail();
        } catch (NullPointerException e) {
            assertEquals("please set the correct main page", e.getMessage());
        }
        DuSplashActivity.setMainPage(DuScreenSetting.Theme.WHITE, MainPage.class);
    }

    @Test
    public void loadConfigReadsSwitchAndKeepsTimeWhenAbsent() {
        config("{\"switch\":1,\"s_time\":2}");
        assertEquals(2L, DuScreenSetting.showDuration);
        // With switch absent, the mode reads 0, while an s_time of 0 leaves the earlier 2 in
        // place.
        config("{\"s_time\":0}");
        assertEquals(0, DuScreenSetting.switchMode);
        assertEquals(2L, DuScreenSetting.showDuration);
    }

    @Test
    public void switchOneShowsPortraitMascotReportsAndOpensMainPageAfterTime() throws Exception {
        DuSplashActivity.setMainPage(DuScreenSetting.Theme.WHITE, MainPage.class);
        config("{\"switch\":1,\"s_time\":2}");
        DuSplashActivity a = Robolectric.buildActivity(DuSplashActivity.class).setup().get();
        assertEquals(Color.WHITE, bg(a));
        // the app ships no du_logo.png / du_logo.gif: the mascot alone
        assertEquals(1, a.container.getChildCount());
        ViewGroup.LayoutParams lp = a.mascotView.getLayoutParams();
        // In portrait, the mascot is taller than it is wide.
        assertTrue(lp.height > lp.width);
        // Back does not close the page early. With s_time 2 the main page opens after 2000 ms, so
        // at 1900 ms nothing has started, and 200 ms later MainPage has.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(a.isFinishing());
        assertEquals(MainPage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Polls up to 100 times at 100 ms for the show report, which arrives from another thread.
        for (int i = 0; i < 100 && server.stats.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.stats.toString(), server.stats.get(0).contains("\"key\":\"show\""));
    }

    @Test
    public void switchZeroOpensMainPageAtOnceWithLandscapeMascot() throws Exception {
        // Landscape qualifiers make the mascot wider than it is tall.
        RuntimeEnvironment.setQualifiers("land");
        DuSplashActivity.setMainPage(DuScreenSetting.Theme.BLACK, MainPage.class);
        config("{\"switch\":0}");
        DuSplashActivity a = Robolectric.buildActivity(DuSplashActivity.class).setup().get();
        // Mode 0 finishes and opens the main page as soon as queued tasks run, with no show time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLACK, bg(a));
        ViewGroup.LayoutParams lp = a.mascotView.getLayoutParams();
        assertTrue(lp.width > lp.height);
        assertTrue(a.isFinishing());
        assertEquals(MainPage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Waits 300 ms to give a report time to arrive; mode 0 sends none.
        Thread.sleep(300);
        assertTrue(server.stats.isEmpty());
    }
}
