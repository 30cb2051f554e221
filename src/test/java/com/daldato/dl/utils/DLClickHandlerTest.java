/*
 * Tests how DLClickHandler opens an ad click: a Play link goes to the Play Store app, without it
 * to a browser, and with neither a toast is shown. Each test builds the same ClickInfo with a
 * different url, then checks the started intent or toast and waits until AdTestEnv has recorded
 * the stat the handler reports for that route.
 */
package com.daldato.dl.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.states.DLAdInit;
import com.daldato.test.AdTestEnv;
import com.duapps.ad.stats.ClickInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DLClickHandlerTest {
    private Application app;
    private AdTestEnv env;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DLAdInit.init(app);
        env = new AdTestEnv(app, 1);
    }

    @After
    public void tearDown() {
        env.stop();
    }

    private ClickInfo click(String url) throws Exception {
        // The ClickInfo is built from the JSON fields the handler reads, with only the url
        // changing between tests.
        return new ClickInfo(new JSONObject().put("id", 3).put("pkg", "com.game").put("sid", 9)
                .put("sType", "native").put("url", url));
    }

    private void awaitStat(final String key) throws Exception {
        // Polls until the stat key shows up, since stats are reported asynchronously.
        AdTestEnv.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return env.hasStat(key);
            }
        });
    }

    @Test
    public void playLinkOpensThePlayStore() throws Exception {
        new DLClickHandler(app).handleClick(
                click("https://play.google.com/store/apps/details?id=com.game&referrer=ad"), false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", intent.getPackage());
        // The https Play link is rewritten to a market link with its query kept, referrer
        // included.
        assertEquals("market://details?id=com.game&referrer=ad", intent.getDataString());
        awaitStat("tctp");
    }

    @Test
    public void withoutPlayTheBrowserTakesIt() throws Exception {
        // With activity checking on, a start that no installed activity resolves fails, so the
        // Play Store intent fails and the handler must fall back.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // This filter makes the fake browser the only activity that resolves http and https view
        // intents.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        new DLClickHandler(app).handleClick(
                click("https://play.google.com/store/apps/details?id=com.game"), false);
        assertEquals("org.browser", shadowOf(app).getNextStartedActivity().getPackage());
        awaitStat("tctb");
    }

    @Test
    public void withNeitherAToastShows() throws Exception {
        shadowOf(app).checkActivities(true);
        // No activity is registered at all here, so both the Play Store and browser starts fail.
        new DLClickHandler(app).handleClick(click("market://details?id=com.game"), false);
        // The toast is posted to the main looper, so it must be idled before reading it.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.duapps_ad_no_browser_play), ShadowToast.getTextOfLatestToast());
        awaitStat("tct");
    }
}
