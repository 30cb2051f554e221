package com.duapps.ad.base;

import com.daldato.library.dxbase.IoUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * A GET whose answer is a JSON body. Runs on the calling thread.
 */
public class HttpClient {

    public interface HttpCallback {
        /**
         * Any HTTP answer; response is null unless the code is 200.
         */
        void onSuccess(int code, HttpResponse response);

        /**
         * The request failed or its body is not JSON; code is the HTTP code, or -1 without one.
         */
        void onFail(int code, String desc);
    }

    public static class HttpResponse {
        public JSONObject json;
        /** The Last-Modified time of the answer, sent back as If-Modified-Since next time. */
        public long cacheTime;
    }

    public static void request(URL url, HttpCallback callback, long cacheTime) {
        HttpURLConnection connection = null;
        // Stays -1 when the connection fails before a status line is read, and onFail then reports
        // -1.
        int code = -1;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // 0 or less means there is no earlier answer, so the request is unconditional.
            if (cacheTime > 0) {
                connection.setIfModifiedSince(cacheTime);
            }
            code = connection.getResponseCode();
            // Any code but 200, 304 Not Modified included, goes to onSuccess with a null response.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onSuccess(code, null);
                return;
            }
            in = connection.getInputStream();
            // The body is unzipped only when the server marks it as gzip.
            if ("gzip".equals(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            HttpResponse response = new HttpResponse();
            response.json = new JSONObject(new String(IoUtils.readBytes(in), "UTF-8"));
            // 0 when the answer carries no Last-Modified header.
            response.cacheTime = connection.getLastModified();
            callback.onSuccess(code, response);
        } catch (IOException | JSONException e) {
            callback.onFail(code, e.toString());
        } finally {
            // Runs on every path, including the early non-200 return. The stream is closed before
            // the connection.
            IoUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
