package adplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the ad platform's ad and stats server, for local runs and tests only.
 * Usage: java stubs/server/adplatform/AdPlatformServer.java PORT DATA_DIR
 * Serves GET .../getDlAd?sid=N from DATA_DIR/ads/N.json ({base} = http://127.0.0.1:PORT),
 * GET /media/NAME from DATA_DIR/media, and prints/keeps each POST to a path with "stats".
 */
public class AdPlatformServer implements HttpHandler {

    private static final String EMPTY_ADS = "{\"logId\":\"\",\"list\":[]}";

    /** Every stats POST received, as "path body". */
    public final List<String> stats = Collections.synchronizedList(new ArrayList<String>());

    private final File mDataDir;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private AdPlatformServer(File dataDir) {
        mDataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java AdPlatformServer.java PORT DATA_DIR");
            System.exit(2);
        }
        AdPlatformServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("AdPlatformServer listening on http://127.0.0.1:" + server.getPort());
        System.out.flush();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static AdPlatformServer start(int port, File dataDir) throws IOException {
        AdPlatformServer s = new AdPlatformServer(dataDir);
        s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.mServer.createContext("/", s);
        s.mExecutor = Executors.newFixedThreadPool(4);
        s.mServer.setExecutor(s.mExecutor);
        s.mServer.start();
        return s;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(method) && path.endsWith("getDlAd")) {
                handleAds(ex);
            } else if ("GET".equals(method) && path.startsWith("/media/")) {
                handleMedia(ex, path.substring("/media/".length()));
            } else if ("POST".equals(method) && path.contains("stats")) {
                handleStats(ex, path);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private void handleAds(HttpExchange ex) throws IOException {
        String sid = null;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("sid=")) {
                    sid = param.substring(4);
                }
            }
        }
        long id;
        try {
            id = Long.parseLong(sid);
        } catch (NumberFormatException e) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        File file = new File(new File(mDataDir, "ads"), id + ".json");
        String datas = EMPTY_ADS;
        if (file.isFile()) {
            datas = new String(Files.readAllBytes(file.toPath()), "UTF-8")
                    .replace("{base}", "http://127.0.0.1:" + getPort());
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
        }
        send(ex, "application/json", ("{\"datas\":" + datas + "}").getBytes("UTF-8"));
    }

    private void handleMedia(HttpExchange ex, String name) throws IOException {
        File file = new File(new File(mDataDir, "media"), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = ext.equals("mp4") ? "video/mp4" : ext.equals("png") ? "image/png"
                : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
                : ext.equals("gif") ? "image/gif" : "application/octet-stream";
        send(ex, type, Files.readAllBytes(file.toPath()));
    }

    private void handleStats(HttpExchange ex, String path) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            body.write(buf, 0, n);
        }
        String line = path + " " + body.toString("UTF-8");
        stats.add(line);
        System.out.println("STATS " + line);
        System.out.flush();
        send(ex, "application/json", "{\"status\":\"ok\"}".getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
