/*
 * Requests a page of ads from the ad server and hands the parsed result to a LoadCallback as an
 * AdModel. loadNetAd fixes the request type, page number and server URL, then calls requestAd.
 * requestAd checks the network on the caller's thread, then builds the query and performs the HTTP
 * call inside a TaskExecutor task. Each outcome handled here calls the listener once after onStart
 * with a numeric code. Every outcome except the offline one also sends a load-result stats report
 * with the elapsed time.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.os.SystemClock;

import com.daldato.dl.ad.base.AdModel;
import com.duapps.ad.AdError;
import com.duapps.ad.UrlEncoder;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.ClientInfo;
import com.duapps.ad.base.CommonParams;
import com.duapps.ad.base.HttpClient;
import com.duapps.ad.base.LoadCallback;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetworkUtils;
import com.duapps.ad.base.TaskExecutor;
import com.duapps.ad.NameValuePair;
import com.duapps.ad.stats.StatsReporter;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DLRequestHelper {
    private static final String TAG = DLRequestHelper.class.getSimpleName();
    private static String BASE_URL = "https://mblapi.ssl2.adserver.example/adunion/slot/getDlAd?";

    private static void requestAd(final Context context, final int sid, final String sType,
            final int pageNum, final String baseUrl, final String pk, final String dllv,
            final LoadCallback<AdModel> listener) {
        // onStart fires before the network check, so an offline caller still gets onStart followed
        // by onFail 1000, both on the calling thread, and no stats report is sent.
        listener.onStart();
        final String clientKey = ClientInfo.getInstance(context).getClientKey();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            listener.onFail(1000, AdError.NETWORK_ERROR.getErrorMessage());
            return;
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Uses elapsedRealtime so the reported duration is not affected by changes to the
                // wall clock.
                long startTime = SystemClock.elapsedRealtime();
                try {
                    List<NameValuePair> pairs = CommonParams.build(context, clientKey);
                    String play = NetworkUtils.isAppInstalled(context, "com.android.vending") ? "1" : "0";
                    pairs.add(new NameValuePair("play", play));
                    pairs.add(new NameValuePair("res", "1080*460,244*244,170*170,108*108"));
                    // The same 20 is passed as a literal to AdModel below, so the two values must
                    // change together.
                    pairs.add(new NameValuePair("ps", "20"));
                    pairs.add(new NameValuePair("pn", String.valueOf(pageNum)));
                    pairs.add(new NameValuePair("sid", String.valueOf(sid)));
                    pairs.add(new NameValuePair("sType", sType));
                    pairs.add(new NameValuePair("dllv", dllv));
                    pairs.add(new NameValuePair("pk",AdSettings.getInstance(context).getPk()));
                    String paramsStr = UrlEncoder.encode(pairs);
                    // baseUrl is used as a prefix with no separator added, so it must already end
                    // in "?" as BASE_URL does.
                    StringBuilder url = new StringBuilder(baseUrl).append(paramsStr);
                    URL urlObject = new URL(url.toString());
                    LogHelper.d(TAG, "dl load Url ->" + urlObject.toString());

                    // The cache time stored for this sid is passed in, and a successful response's
                    // cacheTime replaces it, so each sid's next request uses the value from its
                    // last success.
                    HttpClient.request(urlObject, new HttpClient.HttpCallback() {

                        @Override
                        public void onFail(int code, String desc) {
                            LogHelper.d(TAG, "dl load sType :" + sType + ", parse failed: " + desc);
                            // Transport failures go to the listener as 2001, while the stats keep
                            // HttpClient's own code.
                            listener.onFail(2001, AdError.INTERNAL_ERROR.getErrorMessage());
                            StatsReporter.reportLoadResult(context, sid, code, SystemClock.elapsedRealtime() - startTime, null);
                        }

                        @Override
                        public void onSuccess(int code, HttpClient.HttpResponse response) {
                            // A non-200 code or null response fails as server error 2000, with the
                            // HTTP code to stats.
                            if (code == HttpURLConnection.HTTP_OK && response != null) {
                                try {
                                    JSONObject result = response.json;
                                    // A 200 body without a datas object throws JSONException and
                                    // becomes server error 2000, with stats code -101.
                                    JSONObject jsonObject = result.getJSONObject("datas");
                                    String logId = jsonObject.optString("logId");
                                    LogHelper.i(TAG, "dl load logID : " + logId + ", response ->" + result.toString());
                                    AdModel adModel = new AdModel(clientKey, logId, sid, sType, pageNum,
                                            20, jsonObject);
                                    // The listener hears of success before the cache time is saved
                                    // and before stats are sent.
                                    listener.onSuccess(code, adModel);
                                    long cacheTime = response.cacheTime;
                                    AdSettings.getInstance(context).setCacheTime(sid, cacheTime);
                                    StatsReporter.reportLoadResult(context, sid, code, SystemClock.elapsedRealtime() - startTime, logId);
                                } catch (JSONException e) {
                                    LogHelper.d(TAG, "dl load sType :" + sType + ",parse JsonException :", e);
                                    listener.onFail(2000, AdError.SERVER_ERROR.getErrorMessage());
                                    StatsReporter.reportLoadResult(context, sid, -101, SystemClock.elapsedRealtime() - startTime, null);
                                }
                            } else {
                                listener.onFail(2000, AdError.SERVER_ERROR.getErrorMessage());
                                StatsReporter.reportLoadResult(context, sid, code, SystemClock.elapsedRealtime() - startTime, null);
                            }
                        }

                    }, AdSettings.getInstance(context).getCacheTime(sid));
                } catch (final MalformedURLException e) {
                    // A URL that cannot be built fails with 3001 and stats code -102, and no
                    // request is made.
                    LogHelper.d(TAG, "dl load sType :" + sType + ", parse exception.", e);
                    listener.onFail(3001, AdError.UNKNOW_ERROR.getErrorMessage());
                    StatsReporter.reportLoadResult(context, sid, -102, SystemClock.elapsedRealtime() - startTime, null);
                }
            }
        });
    }

    /**
     * Always asks for page 1 of type native, with the server URL taken from
     * AdSettings.getAdServerUrl, which is given BASE_URL.
     */
    public static void loadNetAd(Context context, int sid, final LoadCallback<AdModel> listener) {
        requestAd(context, sid, "native", 1, AdSettings.getInstance(context).getAdServerUrl(BASE_URL), "", "normal", listener);
    }

}
