package com.daldato.test;

import android.content.Context;
import android.os.Looper;

import com.duapps.ad.base.AdSettings;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import adplatform.AdPlatformServer;

import static org.junit.Assert.assertTrue;

/**
 * The stand-in ad platform server in a temporary data folder, with the SDK's settings pointed at
 * it the way the platform's configuration writes them.
 */
public class AdTestEnv {
    public final File dataDir;
    public final AdPlatformServer server;

    public AdTestEnv(Context context, int reportSwitch) throws IOException {
        // Each env gets its own temporary folder, with "ads" and "media" subfolders for the
        // server.
        dataDir = Files.createTempDirectory("adplatform").toFile();
        new File(dataDir, "ads").mkdirs();
        new File(dataDir, "media").mkdirs();
        // Port 0 takes any free port, and getPort gives the one chosen.
        server = AdPlatformServer.start(0, dataDir);
        String base = "http://127.0.0.1:" + server.getPort();
        AdSettings.getInstance(context).getPrefs().edit()
                .putString("ad_server_url", base + "/adunion/slot/getDlAd?")
                .putString("stats_server_url", base + "/adunion/stats")
                .putInt("report_switch", reportSwitch).commit();
    }

    public void ads(int sid, String datas) throws IOException {
        // The slot id is the file name.
        Files.write(new File(dataDir, "ads/" + sid + ".json").toPath(), datas.getBytes("UTF-8"));
    }

    public void media(String name, byte[] bytes) throws IOException {
        Files.write(new File(dataDir, "media/" + name).toPath(), bytes);
    }

    /** Whether a stats event with this key reached the server. */
    public boolean hasStat(String key) {
        // Server threads append to this list, so iterate it under the list's lock.
        synchronized (server.stats) {
            for (String s : server.stats) {
                if (s.contains("\"key\":\"" + key + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Polls for up to 10 s, running the main looper's due tasks between polls. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Checked only after a failed poll, so a condition that is already true never times
            // out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idle only on the main looper's thread, since Robolectric's main looper may only be
            // driven from there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowLooper.idleMainLooper();
            }
        }
    }

    public void stop() {
        server.stop();
    }
}
