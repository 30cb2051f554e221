/*
 * Base for HTTP tasks that run on a worker thread. It opens a proxied or direct HttpURLConnection,
 * fills in request headers, and wraps the subclass's doWork with a wake lock and a task namespace.
 * Construction binds a DownloadStore row to the request url and creates the row if needed, so
 * subclasses can keep ETag, last-modified, redirect and retry counts across attempts. The two
 * exception types carry the outcome of an attempt: HttpStatusException ends it with a status, and
 * RetryException asks the caller to wait and try again.
 */
package com.duapps.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldato.library.dxbase.HttpDateUtils;
import com.daldato.library.dxbase.LogConfig;
import com.daldato.library.dxbase.LogUtils;
import com.daldato.library.dxbase.NetworkUtils;
import com.daldato.library.dxbase.TaskNamespace;
import com.daldato.library.dxbase.UrlKeyUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

abstract class DownloadTask implements Runnable {

    /**
     * Carries a final status code up to doWork. It extends Throwable, so catch (Exception) blocks
     * do not catch it.
     */
    public static class HttpStatusException extends Throwable {

        private static final long serialVersionUID = 1L;
        private int statusCode;
        private String body;

        public HttpStatusException(int statusCode, String body) {
            super("Http status exception-" + statusCode + " msg=" + body);
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getDetail() {
            return body;
        }
    }

    /**
     * Declared as an inner, non-static class because getRetryDelayMillis uses the enclosing task's
     * random.
     */
    public class RetryException extends Throwable {

        private static final long serialVersionUID = 1L;
        private String retryAfterHeader = null;

        public RetryException() {
        }

        /** retryAfterHeader is the answer's Retry-After value, null when it has none. */
        public RetryException(String retryAfterHeader) {
            this.retryAfterHeader = retryAfterHeader;
        }

        /**
         * Returns the wait before the next attempt. It is 3000 ms when there is no header or the
         * header is not a whole number of seconds (such as an HTTP date), and 0 for a negative
         * value. Otherwise the value is clamped to 30 s..24 h and 0 to 30 s of jitter is added.
         * For example, "10" is clamped to 30 and gives 30000 to 60000 ms.
         */
        public int getRetryDelayMillis() {
            int retryDelayMillis = 3 * 1000;
            if (null != retryAfterHeader) {
                try {
                    if (LogConfig.verbose) {
                        LogUtils.debug("Retry-After :" + retryAfterHeader);
                    }
                    int retryDelaySeconds = Integer.parseInt(retryAfterHeader);
                    if (retryDelaySeconds < 0) {
                        retryDelayMillis = 0;
                    } else {
                        if (retryDelaySeconds < 30) {
                            retryDelaySeconds = 30;
                        } else if (retryDelaySeconds > 24 * 60 * 60) {
                            retryDelaySeconds = 24 * 60 * 60;
                        }
                        // nextInt(31) yields 0 to 30 inclusive. The largest result, (86400 + 30) *
                        // 1000, still fits in an int.
                        retryDelayMillis = (retryDelaySeconds + random.nextInt(31)) * 1000;
                    }
                } catch (NumberFormatException e) {
                    if (LogConfig.debug) {
                        LogUtils.error(e.getMessage(), e);
                    }
                }
            }
            return retryDelayMillis;
        }
    }

    protected final Context context;
    protected final DownloadRequest request;
    /**
     * Seeded with uptime and used only for retry jitter.
     */
    private final Random random = new Random(SystemClock.uptimeMillis());
    // 断点续传的起始偏移，默认是0
    protected long resumeOffset = 0;

    // 构造时初始化
    protected final KeyValueStore store;

    DownloadTask(@NonNull Context context, @NonNull DownloadRequest request) {
        this.context = context;
        this.request = request;
        // The row key comes from the original url, not from any redirect target, so every attempt
        // of this request shares one row.
        String key = UrlKeyUtils.toKey(request.url);
        store = new DownloadStore(context, "download_table", key);
        // 保证一个空行
        store.ensureRow(key);
    }

    private String formatHttpDate(long time) {
        return HttpDateUtils.format(new Date(time));
    }

    /**
     * 通过url 打开一个httpUrlConn
     */
    private HttpURLConnection openConnection(Context context, String downloadUrl) throws IOException {
        URL url = new URL(downloadUrl);
        if (TextUtils.isEmpty(url.getHost())) {
            throw new MalformedURLException("Malformed URL: " + downloadUrl);
        }
        // Uses the system default HTTP proxy only when NetworkUtils asks for one and a host and
        // port are set; a port of -1 means none is configured.
        if (NetworkUtils.shouldUseProxy()) {
            String host = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();
            if (host != null && port != -1) {
                try {
                    return (HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port)));
                } catch (IllegalArgumentException e) {
                    if (LogConfig.debug) {
                        LogUtils.error("Unexpected exception: ", e);
                    }
                }
            }
        }
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * 设置请求的相关属性
     */
    private HttpURLConnection configureRequest(HttpURLConnection connection, DownloadRequest request, boolean doPost) throws ProtocolException {
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // 设置User-Agent
        if (!TextUtils.isEmpty(request.userAgent)) {
            connection.setRequestProperty("User-Agent", request.userAgent);
        }
        // accept可以向服务器通知浏览器里面接受接受什么类型的资源。*/*表示接受任何类型的资源
        connection.setRequestProperty("accept", "*/*");
        // 保持连接
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "utf-8");
        // Because this header is set by hand, the caller must check Content-Encoding and unwrap
        // the stream itself, as PostTask.readResponse does.
        connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
        /*
         * 有下载目标时查询数据库，设置请求的If-Match、Range和If-Modified-Since，从上次的位置接着下载
         */
        if (request.destination != null) {
            // A missing row or column gives null here and -1 below, and in both cases the matching
            // header is skipped.
            String key = store.getString("het");
            long lastModified = store.getLong("tln", -1);

            if (!TextUtils.isEmpty(key)) {
                connection.setRequestProperty("If-Match", key);
            }
            // Sent only for a positive offset; for example, an offset of 1024 sends "bytes=1024-".
            if (resumeOffset > 0) {
                connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
            }
            // tln holds the Last-Modified value of the previous answer. 0 means the server sent
            // none, so no header goes out.
            if (lastModified > 0) {
                connection.setRequestProperty("If-Modified-Since", formatHttpDate(lastModified));
            }
        }

        if (request.requestHeaders != null) {
            for (Map.Entry<String, String> entry : request.requestHeaders.entrySet()) {
                // addRequestProperty adds to the headers set above rather than replacing them, so
                // a caller's header with the same name is sent alongside.
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        if (doPost) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(request.followRedirects);
        } else {
            connection.setRequestMethod("GET");
        }

        return connection;
    }

    protected HttpURLConnection open(@NonNull Context context, @NonNull DownloadRequest request, boolean doPost) throws IOException {
        // A redirect target recorded by a subclass takes precedence over the original url, so a
        // retry after a 3xx goes to the new location.
        return configureRequest(openConnection(context, request.redirectUrl != null ? request.redirectUrl : request.url), request, doPost);
    }

    protected abstract void doWork();

    /**
     * Replaces the map's contents with only the response headers named in headers, keyed by those
     * names; names missing from the response are left out.
     */
    protected void copyHeaders(HttpURLConnection connection, List<String> headers, Map<String, List<String>> map) {
        map.clear();
        Map<String, List<String>> responseHeaders = connection.getHeaderFields();
        if (responseHeaders != null) {
            // 注意：这里遍历的是headers，但是却是通过responseHeaders.get()获取的值
            for (String key : headers) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    if (key == null) {
                        continue;
                    }
                }
                List<String> values = responseHeaders.get(key);
                // 兼容那些不支持 Etag而使用Custom-ETag的服务器
                if ("ETag".equals(key) && (values == null || values.isEmpty())) {
                    values = responseHeaders.get("Custom-ETag");
                    if (LogConfig.verbose) {
                        LogUtils.debug("null ETag, then get Custom-ETag");
                    }
                }
                if (values != null && !values.isEmpty()) {
                    map.put(key, values);
                }
            }
        }
    }

    @Override
    public void run() {
        PowerManager.WakeLock wl = null;
        try {
            /* 持有下载唤醒锁 */
            if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DXBNetwork_task_" + request.namespace);
                wl.acquire();
            }

            // Set on this thread for the length of doWork and cleared in finally, so the looper
            // thread does not carry it into the next task.
            TaskNamespace.set(request.namespace);

            doWork();
        } finally {
            TaskNamespace.clear();
            // Released even if doWork throws. acquire() has no timeout, so the CPU stays awake
            // until this point.
            if (wl != null) {
                wl.release();
            }
        }
    }

}
