/*
 * Runs DLRequestHelper.loadNetAd under Robolectric against a local ad server from AdTestEnv, and
 * checks what reaches the callback, the saved cache time and the stats sent back. Result collects
 * the callback's calls and is also the condition that AdTestEnv.waitFor polls, so each
 * asynchronous request is awaited until a nonzero code arrives. The failure test makes one request
 * per case: no network, a missing path, a body without ads and a closed port. Each case ends in
 * its own code.
 */
package com.daldato.dl.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.AdModel;
import com.daldato.dl.ad.states.DLAdInit;
import com.daldato.test.AdTestEnv;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.LoadCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DLRequestHelperTest {
    private Application app;
    private AdTestEnv env;

    /** Records what loadNetAd hands back. */
    static class Result implements LoadCallback<AdModel>, Callable<Boolean> {
        /**
         * The fields are volatile because waitFor reads them on the test thread while a request
         * may finish on another thread.
         */
        volatile boolean started;
        volatile int code;
        volatile AdModel model;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onSuccess(int code, AdModel result) {
            model = result;
            this.code = code;
        }

        @Override
        public void onFail(int code, String msg) {
            this.code = code;
        }

        /**
         * A request counts as finished once any nonzero code arrives. A callback that reported
         * code 0 would look unfinished, and waitFor would fail after 10 s.
         */
        @Override
        public Boolean call() {
            return code != 0;
        }
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        DLAdInit.init(app);
        // Points the SDK's ad and stats URLs at a fresh server with report switch 1. Every request
        // goes there unless a test overwrites ad_server_url.
        env = new AdTestEnv(app, 1);
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void loadNetAdGetsTheListSavesCacheTimeAndReports() throws Exception {
        // Ad slot 101 answers with a two-item list. Only the second item carries a videoUrl, and
        // the test expects that item to be a video.
        env.ads(101, "{\"logId\":\"L7\",\"list\":[{\"id\":11,\"pkg\":\"com.a\",\"title\":\"A\"},"
                + "{\"id\":12,\"pkg\":\"com.b\",\"videoUrl\":\"{base}/media/v.mp4\"}]}");
        Result result = new Result();
        DLRequestHelper.loadNetAd(app, 101, result);
        AdTestEnv.waitFor(result);

        assertTrue(result.started);
        assertEquals(200, result.code);
        assertEquals(2, result.model.getAdList().size());
        AdData video = result.model.getAdList().get(1);
        assertEquals(12, video.getId());
        // Neither JSON item has its own sid or logId: sid comes from the requested slot 101 and
        // logId from the list's top level.
        assertEquals(101, video.getsId());
        assertEquals("L7", video.getLogId());
        assertTrue(video.isVideo());
        // A successful load leaves a positive cache time for the slot.
        assertTrue(AdSettings.getInstance(app).getCacheTime(101) > 0);
        // The srv stats event may arrive after the callback, so it is polled for. The first
        // recorded report then carries code 200.
        AdTestEnv.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return env.hasStat("srv");
            }
        });
        assertTrue(env.server.stats.get(0).contains("\"code\":200"));
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // With no active network, loadNetAd reports 1000 before it returns, so no wait is needed.
        // The saved network info is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        Result offline = new Result();
        DLRequestHelper.loadNetAd(app, 101, offline);
        assertEquals(1000, offline.code);
        shadowOf(cm).setActiveNetworkInfo(active);

        // Sends the next request to a path that the local server answers with 404, as the awaited
        // srv report shows. The callback still gets the general code 2000.
        AdSettings.getInstance(app).getPrefs().edit().putString("ad_server_url",
                "http://127.0.0.1:" + env.server.getPort() + "/adunion/slot/none?").commit();
        Result notFound = new Result();
        DLRequestHelper.loadNetAd(app, 101, notFound);
        AdTestEnv.waitFor(notFound);
        assertEquals(2000, notFound.code);
        AdTestEnv.waitFor(() -> env.hasStat("srv") && env.server.stats.get(0).contains("\"code\":404"));

        // A second server answers 200 with a body holding code 1 and no list, and this also ends
        // in 2000.
        HttpServer noDatas = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noDatas.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "{\"code\":1}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        noDatas.start();
        String url = "http://127.0.0.1:" + noDatas.getAddress().getPort() + "/getDlAd?";
        AdSettings.getInstance(app).getPrefs().edit().putString("ad_server_url", url).commit();
        Result serverError = new Result();
        DLRequestHelper.loadNetAd(app, 101, serverError);
        AdTestEnv.waitFor(serverError);
        assertEquals(2000, serverError.code);
        // Stopping this server leaves ad_server_url pointing at a closed port, so the last request
        // fails to connect and reports 2001.
        noDatas.stop(0);

        Result transport = new Result();
        DLRequestHelper.loadNetAd(app, 101, transport);
        AdTestEnv.waitFor(transport);
        assertEquals(2001, transport.code);
    }
}
