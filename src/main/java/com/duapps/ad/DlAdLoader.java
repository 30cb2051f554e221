/*
 * Fetches one page of ads for a slot id from a remote endpoint and hands the parsed result to an
 * AdLoadCallback. loadDlAd fixes the page number, slot type and version label, then delegates to
 * requestAd. requestAd calls onStart on the caller's thread and fails at once with 1000 when no
 * network is reported. Otherwise a TaskExecutor worker builds the query string and issues the HTTP
 * request. Each handled outcome on the worker path ends in one callback result (onSuccess, or
 * onFailure with 2000, 2001 or 3001), paired with a ToolStatsReporter.reportTkEvent call that
 * carries the elapsed time.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.SystemClock;

import com.daldato.dl.ad.base.AdModel;
import com.duapps.ad.base.AdConfig;
import com.duapps.ad.base.AdLoadCallback;
import com.duapps.ad.base.DeviceInfo;
import com.duapps.ad.base.HttpRequester;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetUtils;
import com.duapps.ad.base.RequestParams;
import com.duapps.ad.base.TaskExecutor;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DlAdLoader {

    private static final String TAG = DlAdLoader.class.getSimpleName();

    /**
     * Base endpoint that already ends in "?", so the string from ParamEncoder is appended directly
     * as the query. The requestAd parameter of the same name shadows this field, and loadDlAd
     * passes the field in.
     */
    private static String adUrl = "https://mblapi.ssl2.ads-host.example/adunion/slot/getDlAd?";

    /**
     * Always requests page 1 of the "native" type, with an empty locale and "normal" as the
     * dllVerson value. It returns right after onStart and the network check; the result arrives
     * later through callback.
     */
    public static void loadDlAd(Context context, int sid, AdLoadCallback<AdModel> callback) {
        final int pageNumber = 1;
        final String sType = "native";
        requestAd(context, sid, sType, pageNumber, adUrl, "", "normal", callback);
    }

    private static void requestAd(final Context context, final int sid, final String sType,
                                  final int pageNumber, final String adUrl, final String locale, final String dllVerson,
                                  final AdLoadCallback<AdModel> callback) {
        // onStart fires before the network check, so a caller sees onStart even when the request
        // fails immediately.
        callback.onStart();

        // The same id is sent with the common request parameters and stored in the resulting
        // AdModel.
        final String adUnitId = DeviceInfo.getInstance(context).getId();

        // The no-network failure is raised synchronously with code 1000 and sends no stats event,
        // unlike every failure on the worker path.
        if (!NetUtils.isNetworkAvailable(context)) {
            callback.onFailure(1000, AdError.NETWORK_ERROR.getErrorMessage());
        } else {
            // Parameter building, URL creation and the request run on the shared executor, so the
            // caller's thread is not held during network I/O.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // elapsedRealtime is monotonic, so the durations sent to stats are not skewed
                    // by wall-clock changes. Every report below subtracts this start value.
                    long sendRequestTime = SystemClock.elapsedRealtime();

                    try {
                        // add common fields
                        List<Param> params = RequestParams.buildParams(context, adUnitId);

                        // The "play" value is "1" when the Play Store package is installed and "0"
                        // otherwise.
                        boolean installed = NetUtils.isAppInstalled(context, "com.android.vending");
                        String hasGAServices = "0";
                        if (installed) {
                            hasGAServices = "1";
                        }

                        params.add(new Param("play", hasGAServices));
                        params.add(new Param("res", "1080*460,244*244,170*170,108*108"));

                        // The same page size of 20 is also passed to AdModel below.
                        params.add(new Param("ps", "20"));
                        params.add(new Param("pn", String.valueOf(pageNumber)));
                        params.add(new Param("sid", String.valueOf(sid)));
                        params.add(new Param("sType", sType));
                        params.add(new Param("dllv", dllVerson));
                        params.add(new Param("pk", AdConfig.getInstance(context).getPk()));
                        String p = ParamEncoder.encode(params);

                        URL url = new URL(adUrl + p);
                        LogHelper.d(TAG, "dl load Url ->" + url.toString());
                        // The per-sid timeout from AdConfig is passed as the last argument of this
                        // request.
                        HttpRequester.request(url, new HttpRequester.HttpCallback() {
                            @Override
                            public void onSuccess(int statusCode, HttpRequester.HttpResponse resp) {
                                // A response other than 200, or a null response, fails as
                                // server error 2000, with the HTTP status to stats.
                                if (statusCode == HttpURLConnection.HTTP_OK && resp != null) {
                                    try {
                                        JSONObject object = resp.json;
                                        // getJSONObject throws when "datas" is missing or is not
                                        // an object; that case lands in the catch below, which
                                        // fails with 2000 and sends stats code -101. optString
                                        // returns "" when logId is absent.
                                        JSONObject datas = object.getJSONObject("datas");
                                        String logid = datas.optString("logId");
                                        LogHelper.i(TAG, "dl load logID : " + logid + ", response ->" + object.toString());
                                        // AdModel receives the raw datas object together with the
                                        // request inputs: unit id, log id, sid, type, page and a
                                        // page size of 20.
                                        AdModel adModel = new AdModel(adUnitId, logid, sid, sType, pageNumber, 20,
                                                datas);

                                        callback.onSuccess(statusCode, adModel);

                                        // save lastest time
                                        long serverTime = resp.serverTime;
                                        // The timestamp is stored per sid using the time carried
                                        // in the response, not the device clock. It is written
                                        // only after callback.onSuccess has returned.
                                        AdConfig.getInstance(context).saveTimestamp(sid, serverTime);

                                        // 拉取成功，上报统计点(包括无填充)
                                        ToolStatsReporter.reportTkEvent(context, sid, statusCode,
                                                SystemClock.elapsedRealtime() - sendRequestTime, logid);
                                    } catch (JSONException e) {
                                        LogHelper.d(TAG, "dl load sType :" + sType + ",parse JsonException :", e);
                                        // A parse failure reaches the caller as the same 2000
                                        // server error as a bad status; only the stats code -101
                                        // tells the two apart.
                                        callback.onFailure(2000, AdError.SERVER_ERROR.getErrorMessage());
                                        ToolStatsReporter.reportTkEvent(context, sid, -101,
                                                SystemClock.elapsedRealtime() - sendRequestTime, null);
                                    }
                                } else {
                                    callback.onFailure(2000, AdError.SERVER_ERROR.getErrorMessage());
                                    ToolStatsReporter.reportTkEvent(context, sid, statusCode,
                                            SystemClock.elapsedRealtime() - sendRequestTime, null);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String errMsg) {
                                LogHelper.d(TAG, "dl load sType :" + sType + ", parse failed: " + errMsg);
                                // A transport failure maps to 2001 for the caller, while stats
                                // receive the raw statusCode from HttpRequester.
                                callback.onFailure(2001, AdError.INTERNAL_ERROR.getErrorMessage());
                                ToolStatsReporter.reportTkEvent(context, sid, statusCode,
                                        SystemClock.elapsedRealtime() - sendRequestTime, null);
                            }
                        }, AdConfig.getInstance(context).getTimeout(sid));
                    } catch (MalformedURLException e) {
                        LogHelper.d(TAG, "dl load sType :" + sType + ", parse exception.", e);
                        // A malformed URL maps to 3001 for the caller and to stats code -102.
                        callback.onFailure(3001, AdError.UNKNOW_ERROR.getErrorMessage());
                        ToolStatsReporter.reportTkEvent(context, sid, -102,
                                SystemClock.elapsedRealtime() - sendRequestTime, null);
                    }
                }
            });
        }
    }
}
