/*
 * Downloads files from URLs into a size-bounded disk cache on one background thread, and reports
 * progress, completion or failure through a callback. The single shared instance must have init
 * called first. init picks a writable cache directory and opens the cache there, and until both
 * succeed every request fails at once. enqueueDownload hashes the URL to a cache key and answers
 * from the cache on a hit. Otherwise it runs download, which follows redirects, checks content
 * type and size, resumes after protocol interruptions with a Range request, and commits the entry
 * only after the whole body has been read.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.duapps.ad.base.LogHelper;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadHelper {

    private static final String TAG = DownloadHelper.class.getSimpleName();

    private static DownloadHelper sInstance = new DownloadHelper();

    private String baseDir;
    private Context context;
    private DiskLruCache cache;
    /**
     * One worker thread, so queued downloads run one after another in the order they were
     * enqueued, and a slow download delays every later one.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private static String userAgent;

    static {
        // The platform's HTTP agent string is used when set; the fixed string below is sent only
        // when that property is empty or absent.
        String agent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(agent)) {
            userAgent = "sampleclient/3.2 (Linux; Android; Sample OTA) Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 (lucid) Firefox/3.6.18";
        } else {
            userAgent = agent;
        }
    }

    public static DownloadHelper getInstance() {
        return sInstance;
    }

    /**
     * True until init has both recorded a directory and opened the cache. A failed mkdirs leaves
     * baseDir null, so requests are refused even if the cache opened.
     */
    private boolean isNotReady() {
        return TextUtils.isEmpty(baseDir) || cache == null;
    }

    public void enqueueDownload(final String link, final DownloadCallback callback) {

        // This refusal reaches the callback on the caller's thread, while every other outcome
        // arrives on the worker thread.
        if (isNotReady()) {
            callback.onError("base dir empty");
            return;
        }
        LogHelper.i(TAG, "enqueue download -> " + link);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A hit needs both a cache entry under the hashed key and its file still on
                    // disk; only then is the network skipped and hasCacheBefore passed as true.
                    String cachedKey = getCacheKey(link);
                    if (!TextUtils.isEmpty(cachedKey)) {
                        File cached = getCachedFile(cachedKey);
                        if (cached.exists()) {
                            // The int cast holds because download refuses bodies over 50 MB.
                            callback.onCompletion(link, cachedKey, (int) cached.length(), true);
                            LogHelper.i(TAG, link + "-> already downloaded, onCompletion invoked, key is " + cachedKey);
                            return;
                        }
                    }
                    URL url = new URL(link);

                    // This is the same MD5 hex that getCacheKey looks up, so a finished download
                    // is found on the next request for this URL. Every request demands at least
                    // 50,000 bytes and a Content-Type containing "video".
                    String key = hashKey(url.toString());
                    download(url, key, callback, 50000, "video");
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Returns the hashed key only when the cache currently holds an entry for it; before init or
     * on any lookup error it returns null.
     */
    public String getCacheKey(String url) {
        String key = null;
        if (!isNotReady()) {
            try {
                String hashed = hashKey(url);
                DiskLruCache.Snapshot snap = cache.get(hashed);
                if (snap != null) {
                    key = hashed;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return key;
    }

    /**
     * Returns the file at index 0 of the entry, the single stream download writes; null for an
     * empty key, a missing entry, an error, or before init.
     */
    public File getCachedFile(String key) {
        File file = null;
        if (!isNotReady()) {
            try {
                if (!TextUtils.isEmpty(key)) {
                    DiskLruCache.Snapshot snapshot = cache.get(key);
                    if (snapshot != null) {
                        file = snapshot.getFile(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public void init(Context context, String dirName) {
        this.context = context;
        File dir = null;
        // External cache is tried only on KitKat or later with mounted storage. An exception there
        // is logged, and the internal cache dir is used instead, as it is when the external one is
        // missing or not writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                dir = context.getExternalCacheDir();
            } catch (Exception e) {
                LogHelper.w(TAG, "error ->" + e.getClass().getName() + " : " + e.getMessage());
            }
        }
        if (dir == null || !dir.canWrite()) {
            dir = context.getCacheDir();
        }
        dir = new File(dir, dirName);

        if (dir.exists()) {
            this.baseDir = dir.getAbsolutePath();
        } else {
            if (dir.mkdirs()) {
                this.baseDir = dir.getAbsolutePath();
            } else
                LogHelper.i(TAG, "ERROR: create base dir fail");
        }

        try {
            // Capped at 200 * 1024 * 1024 = 209,715,200 bytes. An exception while opening is
            // printed and leaves cache null, which keeps isNotReady true.
            cache = DiskLruCache.open(dir, 1, 1, 200 * 1024 * 1024);
            cache.setTrimCallback(trimCallback);
            if (cache == null) {
                LogHelper.i(TAG, "ERROR: create cache fail\nERROR: create cache fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the string's default-charset bytes with MD5 into 32 hex characters; if MD5 is
     * unavailable, the decimal String.hashCode is used instead.
     */
    public static String hashKey(String key) {
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

   private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
            // 0x0A gives 0x10A, "10a", then "0a"; byte 0xF3 masks to 243, gives "1f3", then "f3".
            sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Receives the cache's trim notifications and ignores the size it is handed.
     */
    private DiskLruCache.TrimCallback trimCallback = new DiskLruCache.TrimCallback() {
        @Override
        public void onTrimSize(int currentSize) {
        }
    };

    /**
     * Any failure is rethrown as a RuntimeException, which enqueueDownload passes to onError. Once
     * an editor is obtained, every exception path aborts it, and commit is reached only after the
     * read loop ends without interruption.
     */
    private void download(URL url, String key, DownloadCallback callback, int minSize, String contentType) {
        // progress and completion name the requested link, even after a redirect
        String link = url.toString();
        int redirectCount = 0;
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        DiskLruCache.Editor editor = null;
        byte[] buffer = new byte[4096];
        boolean downloadComplete = false;
        //从哪儿开始读
        int rangeStart = 0;
        //重试次数
        int retryCount = 0;
        //文件大小
        int contentLength = 0;
        int readCount;
        int lastProgress = 0;
        try {
            editor = cache.edit(key);
            if (editor == null) {
                callback.onError("editor open fail, key is " + key);
                return;
            }
            os = editor.newOutputStream(0);
            // Each pass opens one connection; a redirect or a resumable interruption restarts the
            // loop, and url keeps the last redirect target, so a resume goes straight there.
            while (!downloadComplete) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                //10分钟超时
                conn.setReadTimeout(10 * 60 * 1000);
                conn.setConnectTimeout(60 * 1000);

                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("Pragma", "no-cache");

                // contentLength is known only after a first successful response, so the Range
                // header is sent only on resumes, starting at the byte count already written.
                if (contentLength > 0) {
                    String range = "bytes=" + rangeStart + "-" + contentLength;
                    LogHelper.i(TAG, "retryDownload :" + url + ", range config: " + range);
                    conn.setRequestProperty("Range", range);
                }

                int responseCode = conn.getResponseCode();
                String realContentType = conn.getHeaderField("Content-Type");

                // Apart from a redirect, a missing Content-Type, or any text or JSON type, is
                // rejected before the status code is checked.
                boolean redirect = responseCode / 100 == 3;
                if (!redirect && (TextUtils.isEmpty(realContentType) || (realContentType.contains("text") || realContentType.contains("json")))) {
                    throw new RuntimeException("contentType is :" + realContentType + ", obviously not a file, url is " + url);
                }
                // Matched against the lowercased header: with "video", "video/mp4" passes while
                // "application/octet-stream" is rejected.
                if (!redirect && !TextUtils.isEmpty(contentType) && !realContentType.toLowerCase().contains(contentType))
                    throw new RuntimeException("contentType is :" + realContentType + ", didn't include " + contentType + ", url is " + url);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        // A server that ignores the Range sends the whole file again, so the
                        // entry is written anew from its start.
                        if (rangeStart > 0) {
                            closeQuietly(os);
                            os = editor.newOutputStream(0);
                            rangeStart = 0;
                        }
                    case HttpURLConnection.HTTP_PARTIAL:
                        break;
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case 307:
                        String location = conn.getHeaderField("Location");
                        conn.disconnect();
                        url = new URL(location);
                        redirectCount++;
                        // The counter is checked after incrementing, so nine redirects are
                        // followed and the tenth throws.
                        if (redirectCount >= 10)
                            throw new RuntimeException("too many http jumps! " + url);
                        continue;
                    default:
                        throw new RuntimeException("connect error, response code is " + responseCode);
                }

                try {
                    // On a resume the size from the first response is kept, since a 206 reply's
                    // length covers only the remaining bytes.
                    if (contentLength <= 0)
                        contentLength = conn.getContentLength();
                    LogHelper.d(TAG, "file size:" + contentLength);
                    if (contentLength > 50 * 1024 * 1024) {
                        throw new RuntimeException("file too large, size is :" + contentLength + ", url is " + url);
                    }
                    // An unknown length arrives as -1, which fails this check for any positive
                    // minSize; with minSize 50,000, a 40,000-byte body is refused too.
                    if (minSize > contentLength) {
                        throw new RuntimeException("file too small, size is :" + contentLength + ", url is " + url);
                    }
                    is = conn.getInputStream();
                    // absolute position in the file, resumed from rangeStart
                    int position = rangeStart;
                    boolean interrupted = false;
                    for (; ; ) {
                        try {
                            readCount = is.read(buffer);
                            if (readCount > 0) {
                                os.write(buffer, 0, readCount);
                                position += readCount;
                                // Percent is computed in long: position * 100 passes
                                // Integer.MAX_VALUE past about 21 MB, and files up to 50 MB are
                                // allowed.
                                int percent = (int) ((long) position * 100 / contentLength);
                                // A callback fires only when the whole percent rises by at least
                                // one, e.g. 12,345 of 1,000,000 bytes gives 1. lastProgress
                                // survives resumes, so no percentage is reported twice after a
                                // reconnect.
                                if (percent - lastProgress >= 1) {
                                    lastProgress = percent;
                                    if (callback != null) {
                                        callback.onProgress(link, percent);
                                        if (percent%10 == 0){
                                            LogHelper.d(TAG, "file download progress:" + percent + ","+"url:--->"+url.toString());
                                        }
                                    }
                                }
                            } else
                                break;
                        } catch (ProtocolException pe) {
                            // Only a ProtocolException is resumed; other read errors propagate and
                            // abort the entry. The position reached becomes the next Range start,
                            // and three resumes are allowed, with the fourth interruption failing.
                            LogHelper.w(TAG, "download is interrupted by ProtocolException msg is :" + pe.getMessage());
                            conn.disconnect();
                            closeQuietly(is);
                            rangeStart = position;
                            retryCount++;
                            if (retryCount < 4) {
                                interrupted = true;
                                break;
                            } else {
                                throw new RuntimeException("too many interruption, to many retries!");
                            }
                        }
                    }
                    // The stream is flushed before commit, and commit and the cache flush happen
                    // before the callback, so the entry is committed by the time the listener is
                    // told.
                    if (!interrupted) {
                        downloadComplete = true;
                        os.flush();
                        editor.commit();
                        cache.flush();

                        LogHelper.d(TAG, "complete for " + url + "\n key--->"+key);
                        if (callback != null) {
                            callback.onCompletion(link, key, contentLength, false);
                        }
                    }
                } catch (Exception e) {
                    if (editor != null) {
                        editor.abort();
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            // Failures before the inner try abort the edit here, so the key is not left locked.
            if (editor != null) {
                editor.abort();
            }
            throw new RuntimeException("error in downloading :" + e.getClass().getName(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
            // Runs on every exit, including the early return for a null editor, when both streams
            // are still null.
            closeQuietly(is, os);
        }
    }

    /**
     * Nulls are skipped; a close that throws ends the loop, so any later closeables in that call
     * stay open.
     */
    private void closeQuietly(Closeable... closeables) {
        try {
            for (Closeable cl : closeables) {
                if (cl != null) {
                    cl.close();
                }
            }
        } catch (Exception ignore) {
        }
    }

    public interface DownloadCallback {
        /**
         * url is the link as requested, key is what getCachedFile accepts, and hasCacheBefore
         * tells a cache hit from a fresh download.
         */
        void onCompletion(String url, String key, int contentLength, boolean hasCacheBefore);

        /**
         * Receives either a String message or the exception that stopped the request.
         */
        void onError(Object error);

        /**
         * Receives whole percentages of the reported content length, each at least one above the
         * previous call.
         */
        void onProgress(String originalUrl, int progress);
    }

}
