/*
 * Sends one POST body and reports the outcome through ResponseCallback, retrying transient
 * failures. doWork loops over sendPost, which opens the connection, writes the body and maps the
 * HTTP status to an internal code: 1 success, 7 retry, 8 too many redirects, 9 failure. Retry
 * state lives in the store row set up by DownloadTask: nf counts retries, rc counts redirects, and
 * het and tln hold the ETag and Last-Modified. Every normal exit from doWork calls the callback
 * once, with the response bytes on success and null otherwise, and a success deletes the row.
 */
package com.duapps.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldato.library.dxbase.IoUtils;
import com.daldato.library.dxbase.LogConfig;
import com.daldato.library.dxbase.LogUtils;
import com.daldato.library.dxbase.NetworkUtils;
import com.daldato.library.dxbase.UrlKeyUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class PostTask extends DownloadTask {

    private final DownloadRequest request;
    private final Context context;
    private final ResponseCallback callback;
    private final byte[] body;

    PostTask(@NonNull Context context, @NonNull byte[] body, @NonNull DownloadRequest request, @NonNull ResponseCallback callback) {
        super(context, request);
        this.context = context;
        this.request = request;
        // Records the body size on the shared request before anything is sent.
        this.request.contentLength = body.length;
        this.callback = callback;
        this.body = body;
    }

    // 其他响应码视为失败，不再重试
    private int handleOtherResponse(int statusCode) {
        if (LogConfig.debug) {
            LogUtils.debug("Download failed for other responses:" + statusCode);
        }
        return 9;
    }

    // 清空ETag后重试
    private int handlePreconditionFailed(@NonNull DownloadRequest request) {
        // Clearing the stored ETag stops configureRequest from sending If-Match on the next
        // attempt, which then runs because of the returned 7.
        store.putString("het", "");
        return 7;
    }

    /**
     * 服务器返回503的时候，表示该服务器暂时不可用，稍后重试
     */
    private int handleServiceUnavailable(@NonNull HttpURLConnection connection) {
        // Returning 7 makes sendPost read Retry-After from this same connection to set the wait.
        if (LogConfig.debug) {
            LogUtils.debug("Got HTTP response code 503");
        }
        return 7;
    }

    // 记录重定向后的新地址，同时将重定向次数增加一次，当重定向达到5次后，将不再重试，防止陷入死循环
    private int handleRedirect(@NonNull HttpURLConnection connection, @NonNull DownloadRequest request) {
        // 检查已经重定向的次数
        int rc = store.getInt("rc", 5);
        // A missing row reads as 5 and so counts as out of redirects. After ensureRow, rc starts
        // at 0, so five redirects are followed (rc 0 to 4), and the sixth 3xx finds 5 and returns
        // 8.
        if (rc >= 5) {
            return 8;
        }
        String location = connection.getHeaderField("Location");
        // Without a Location header the answer is still retried as 7, against the same url and
        // without counting a redirect.
        if (location != null) {
            if (LogConfig.verbose) {
                LogUtils.debug("Location :" + location);
            }
            try {
                // Location可能是相对地址，所以与request.url重新组合之后才是新的地址
                request.redirectUrl =
                        new URI(this.request.url).resolve(new URI(location)).toString();
            } catch (URISyntaxException ex) {
                if (LogConfig.verbose) {
                    LogUtils.warn("Couldn't resolve redirect URI " + location + " for " + this.request.url);
                }
                request.redirectUrl = null;
                return 9;
            }
            // Stored before the retry so the count survives across attempts of this task.
            store.putInt("rc", ++rc);
        }
        return 7;
    }

    private int readResponse(@NonNull HttpURLConnection connection, @NonNull DownloadRequest request, @NonNull ResponseCallback callback) {
        // Headers are copied only when the request supplies both the list of names and the map to
        // fill.
        if (request.headersToCopy != null && request.copiedHeaders != null) {
            copyHeaders(connection, request.headersToCopy, request.copiedHeaders);
        }

        String contentEncoding = connection.getContentEncoding();

        InputStream inputStream = null;
        byte[] response;
        try {
            inputStream = connection.getInputStream();
            if (inputStream == null) {
                return 7;
            }
            // Content-Encoding is matched by substring, so "x-gzip" also takes the gzip branch.
            if (contentEncoding != null && contentEncoding.contains("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            } else if (contentEncoding != null && contentEncoding.contains("deflate")) {
                inputStream = new InflaterInputStream(inputStream);
            }
            // Reads the whole, decompressed body into memory before the callback sees it.
            response = IoUtils.readBytes(inputStream);
        } catch (IOException ex) {
            return 7;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        // A 206 answer is reported as 200 as well.
        request.statusCode = HttpURLConnection.HTTP_OK;
        callback.onResponse(context, request, response);
        // Success deletes the row, so the ETag, dates and counters start fresh for the next
        // request to this url.
        store.remove(UrlKeyUtils.toKey(request.url));
        // 1 表示成功
        return 1;
    }

    // 发送POST请求
    private void sendPost(@NonNull DownloadRequest request, @NonNull byte[] body, @NonNull ResponseCallback callback) throws HttpStatusException, RetryException {
        if (LogConfig.debug) {
            LogUtils.debug("start post " + request.url);
        }

        if (!NetworkUtils.isNetworkAllowed()) {
            // 195 reaches the callback directly as the status, with no retry.
            throw new HttpStatusException(195, "no allow network");
        }

        int status;
        HttpURLConnection connection = null;
        try {
            connection = open(context, request, true);
            writeBody(connection, body);
            status = handleResponseCode(connection, request, callback);
            // 7 表示需要重试
            if (status == 7) {
                // The Retry-After value, or null when the header is absent, decides the wait
                // through getRetryDelayMillis.
                throw new DownloadTask.RetryException(connection.getHeaderField("Retry-After"));
            }
        } catch (IOException e1) {
            if (LogConfig.debug) {
                LogUtils.error("HttpURLConnection connect failed", e1);
            }
            // Connection and I/O failures, including a malformed url, retry after the default 3 s
            // because there is no header to read.
            throw new DownloadTask.RetryException();
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }

        // Codes 8 and 9 end here as final statuses.
        if (status != 1) {
            throw new HttpStatusException(status, "post error");
        }
    }

    private void writeBody(@NonNull HttpURLConnection connection, byte[] body) throws HttpStatusException {
        DataOutputStream outputStream = null;
        try {
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(body);
            outputStream.flush();
        } catch (Throwable e) {
            if (LogConfig.debug) {
                LogUtils.error("HttpURLConnection sendPost failed", e);
            }
            // A failure while writing the body becomes final status 9 rather than a retry.
            throw new HttpStatusException(9, "sendPost error");
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    // 处理HttpResponse当前的相应码
    private int handleResponseCode(@NonNull HttpURLConnection connection, @NonNull DownloadRequest request, @NonNull ResponseCallback callback)
            throws IOException {

        int statusCode = connection.getResponseCode();
        if (LogConfig.debug) {
            // Read only for the log; it defaults to 3 when the row is missing.
            int retryTime = store.getInt("nf", 3);
            LogUtils.debug("received response for " + connection.getURL() +
                    " statusCode=" + statusCode + " retryTime=" + retryTime);
        }
        long modified = connection.getLastModified();
        // getLastModified returns 0 when the header is absent, and configureRequest treats 0 as no
        // date.
        store.putLong("tln", modified);

        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:
                return readResponse(connection, request, callback);
            case HttpURLConnection.HTTP_UNAVAILABLE:
                return handleServiceUnavailable(connection);
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307:
                return handleRedirect(connection, request);
            case 416:
                // 416 always clears the ETag and retries.
                return handlePreconditionFailed(request);
            case HttpURLConnection.HTTP_PRECON_FAILED:
                // 412 is retried only when an ETag was stored, since clearing it can change the
                // answer; without one, 412 is final.
                if (!TextUtils.isEmpty(store.getString("het"))) {
                    return handlePreconditionFailed(request);
                }
                return handleOtherResponse(statusCode);
            default:
                return handleOtherResponse(statusCode);
        }
    }

    @Override
    protected void doWork() {
        // 开始前将重试次数重置为0
        store.putInt("nf", 0);

        // With nf reset to 0, three retries are allowed, four attempts in all. nf goes 0 to 1 to 2
        // to 3 across the failures, and the fourth failure finds 3 and gives up.
        int retryNumber = 0;
        while (true) {
            try {
                sendPost(request, body, callback);
                return;
            } catch (RetryException e) {
                // Re-read from the store each time; a missing row yields 3, which ends the loop at
                // once.
                retryNumber = store.getInt("nf", 3);

                if (retryNumber < 3) {
                    int retryDelay = e.getRetryDelayMillis();
                    store.putInt("nf", retryNumber + 1);
                    if (LogConfig.debug) {
                        LogUtils.error("Retry post " + retryNumber + " times", e);
                    }
                    try {
                        // Blocks this worker thread for the delay. An interrupt cuts the sleep
                        // short, and the next attempt starts at once.
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e2) {
                    }
                } else {
                    // When retries run out the callback gets 7, the last answer's "retry".
                    request.statusCode = 7;
                    callback.onResponse(context, request, null);
                    return;
                }
            } catch (HttpStatusException e) {
                if (LogConfig.debug) {
                    LogUtils.error("post Failed " + e.getDetail(), e);
                }
                // The code carried by the exception, such as 195, 8 or 9, becomes the status
                // passed to the callback.
                request.statusCode = e.getStatusCode();
                callback.onResponse(context, request, null);
                return;
            }
        }
    }
}
