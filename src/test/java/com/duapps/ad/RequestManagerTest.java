/*
 * Tests RequestManager.send against a local HttpServer whose answers the test queues. Each
 * request's path is recorded in hits, and each answer takes the next code from answers, falling
 * back to 200 once the queue is empty. The returned int shows how send ended: 200 after success,
 * retry or redirect, and other codes for a 404, exhausted retries or no network. The last test
 * uses AdTestEnv's server instead, to check which report events get through under each report
 * switch value.
 */
package com.duapps.ad;

import android.app.Application;
import android.net.ConnectivityManager;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.states.DLAdInit;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.library.dxbase.UrlKeyUtils;
import com.daldato.test.AdTestEnv;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.stats.ClickInfo;
import com.duapps.ad.stats.StatsReporter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private Application app;
    private HttpServer server;
    private String base;
    /** Status codes to answer, in order; then 200. */
    private final LinkedList<Integer> answers = new LinkedList<Integer>();
    /**
     * Filled on the server's handler thread and read on the test thread, hence the synchronized
     * list.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /** The Retry-After sent with a 503, if any. */
    private volatile String retryAfter;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        DLAdInit.init(app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                hits.add(ex.getRequestURI().getPath());
                Integer code = answers.poll();
                // A 302 sends the client to /moved, and that path then shows up in hits.
                if (code != null && code == 302) {
                    ex.getResponseHeaders().add("Location", "/moved");
                }
                if (code != null && code == 503 && retryAfter != null) {
                    ex.getResponseHeaders().add("Retry-After", retryAfter);
                }
                // Length -1 sends headers only, with no body.
                ex.sendResponseHeaders(code == null ? 200 : code, -1);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private int send(String path) {
        // Sends an empty JSON object to base + path and returns send's final status code.
        return RequestManager.getInstance().send(app, 1, base + path, "{}".getBytes(), null, "test");
    }

    @Test
    public void okRemovesTheSavedRow() throws Exception {
        assertEquals(200, send("/a"));
        // Opens the saved request row keyed by the URL. nf reading -1, its default, means the row
        // is gone.
        final DownloadStore store = new DownloadStore(app, "download_table", UrlKeyUtils.toKey(base + "/a"));
        // The row goes right after the answer is handed back.
        AdTestEnv.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return store.getInt("nf", -1) == -1;
            }
        });
    }

    @Test
    public void unavailableIsRetriedAndRedirectIsFollowed() {
        answers.add(503);
        answers.add(302);
        // Three hits: /b answered 503, /b again answered 302, then /moved answered 200.
        assertEquals(200, send("/b"));
        assertEquals(3, hits.size());
        assertEquals("/moved", hits.get(2));
    }

    @Test
    public void finalFailureReachesTheCaller() {
        answers.add(404);
        // A 404 ends at once with 9, with no retry.
        assertEquals(9, send("/c"));
        assertEquals(1, hits.size());

        // retries run out: the caller hears at once, not after its 60 s wait
        hits.clear();
        answers.addAll(Arrays.asList(503, 503, 503, 503));
        // Four 503 answers use up every attempt and give 7.
        assertEquals(7, send("/f"));
        assertEquals(4, hits.size());
    }

    @Test
    public void retryWaitsAsTheServerAsks() throws Exception {
        // The server asks for a 30 s wait, so after 4.5 s only the first attempt has hit.
        retryAfter = "30";
        answers.add(503);
        final int[] status = new int[1];
        Thread sender = new Thread(() -> status[0] = send("/e"));
        sender.start();
        Thread.sleep(4500);
        // the default wait of 3 s would have retried by now
        assertEquals(1, hits.size());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("normal_thread".equals(thread.getName())) {
                thread.interrupt(); // cuts the wait short
            }
        }
        // After the interrupt, the retry gets the queue's default 200, making two hits.
        sender.join();
        assertEquals(200, status[0]);
        assertEquals(2, hits.size());
    }

    @Test
    public void offlineStopsAtOnceWithoutReachingTheServer() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // No active network gives 195 before any request is made.
        assertEquals(195, send("/d"));
        assertTrue(hits.isEmpty());
    }

    @Test
    public void statsEventsReachTheServerAsTheSwitchAllows() throws Exception {
        final AdTestEnv env = new AdTestEnv(app, 1);
        try {
            // A native ad in slot 7. Its click report is built from its adInfo.
            AdData ad = new AdData(new JSONObject("{\"id\":5,\"pkg\":\"com.x\",\"sid\":7,\"sType\":\"native\"}"));
            DLReportHelper.reportClose(app, ad);
            DLReportHelper.reportClick(app, new ClickInfo(ad.adInfo));
            StatsReporter.reportNoAd(app, 7);
            AdTestEnv.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return env.hasStat("tctc") && env.hasStat("nofill");
                }
            });
            // Under switch 1 the click and no-fill events arrive, but clz does not. clz shows up
            // only once reportClose runs under switch 2.
            assertFalse(env.hasStat("clz"));

            // Under switch 0 the show report never appears, while switch 2 lets the close report
            // through.
            AdSettings.getInstance(app).getPrefs().edit().putInt("report_switch", 0).commit();
            DLReportHelper.reportShow(app, ad, 0);
            AdSettings.getInstance(app).getPrefs().edit().putInt("report_switch", 2).commit();
            DLReportHelper.reportClose(app, ad);
            AdTestEnv.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return env.hasStat("clz");
                }
            });
            assertFalse(env.hasStat("show"));
            // Each recorded stat is the request path, a space and the JSON body, and the body
            // starts with its type.
            assertTrue(env.server.stats.get(0).startsWith("/adunion/stats {\"type\":"));
        } finally {
            env.stop();
        }
    }
}
