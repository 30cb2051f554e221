/*
 * Builds small JSON event records and passes them to ToolStatsCore, gated by the stats level from
 * AdConfig. Each record has "key", "sid", a wall-clock millisecond "ts", "tp" set to "tk", and
 * "logid" when one is non-empty. Thresholds differ by event: tke needs level 3 or more, clz and
 * is_installed need 2, and show, invoke_show and the four tct events need 1. Below the threshold
 * nothing is built or sent. JSONException is caught in every method, so callers never see it. The
 * four click events share reportTctEvent and differ only in key, plus "directgp" for tctp.
 */
package com.duapps.ad;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.dl.ad.base.AdData;
import com.duapps.ad.base.AdConfig;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.stats.ClickInfo;
import com.duapps.ad.stats.ToolStatsCore;

import org.json.JSONException;
import org.json.JSONStringer;

public class ToolStatsReporter {

    /**
     * responseCode holds whatever DlAdLoader passes: an HTTP status, a HttpRequester status, or a
     * negative local code such as -101 or -102. timeInterval is the elapsed milliseconds of the
     * request. The event goes to the fixed "behavior" category with 1 as the third argument, and a
     * JSONException is dropped without logging.
     */
    public static void reportTkEvent(Context context, int sid, int responseCode, long timeInterval, String logid) {
        int statsLevel = AdConfig.getInstance(context).getStatsLevel();
        if (3 <= statsLevel) {
            try {
                ToolStatsCore tStatsCore = ToolStatsCore.getInstance(context);
                JSONStringer sr = new JSONStringer().object()
                        .key("key").value("tke")
                        .key("sid").value(sid)
                        .key("co").value(responseCode)
                        .key("tsi").value(timeInterval)
                        .key("ts").value(System.currentTimeMillis())
                        .key("tp").value("tk");
                // TextUtils.isEmpty is true for both null and "", so logid is left out whenever
                // the loader had none.
                if (!TextUtils.isEmpty(logid)) {
                    sr.key("logid").value(logid);
                }
                sr.endObject();
                tStatsCore.reportEvent("behavior", sr.toString(), 1);
            } catch (JSONException ignored) {

            }
        }
    }

    /**
     * "ids" is a one-element array holding the ad's id. The category comes from adData instead of
     * the fixed "behavior" used by tke, clz and is_installed.
     */
    public static void reportInvokeShow(Context context, AdData adData) {
        int statsLevel = AdConfig.getInstance(context).getStatsLevel();
        if (1 <= statsLevel) {
            ToolStatsCore tStatsCore = ToolStatsCore.getInstance(context);
            try {
                JSONStringer jsonStringer = new JSONStringer().object()
                        .key("key").value("invoke_show")
                        .key("sid").value(adData.getSid())
                        .key("adpkg").value(adData.getAdPkg())
                        .key("ids").array().value(adData.getId()).endArray()
                        .key("ts").value(System.currentTimeMillis())
                        .key("tp").value("tk");
                if (!TextUtils.isEmpty(adData.getLogId())) {
                    jsonStringer.key("logid").value(adData.getLogId());
                }
                jsonStringer.endObject();
                tStatsCore.reportEvent(adData.getCategory(), jsonStringer.toString(), 1);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }

    /**
     * report show
     *
     * @param context
     * @param adData
     */
    public static void reportShow(Context context, AdData adData, int fail) {
        // Has the same shape and category rule as invoke_show, plus the caller's "fail" value.
        int statsLevel = AdConfig.getInstance(context).getStatsLevel();
        if (1 <= statsLevel) {
            ToolStatsCore tStatsCore = ToolStatsCore.getInstance(context);
            try {
                JSONStringer jsonStringer = new JSONStringer().object()
                        .key("key").value("show")
                        .key("sid").value(adData.getSid())
                        .key("adpkg").value(adData.getAdPkg())
                        .key("fail").value(fail)
                        .key("ids").array().value(adData.getId()).endArray()
                        .key("ts").value(System.currentTimeMillis())
                        .key("tp").value("tk");
                if (!TextUtils.isEmpty(adData.getLogId())) {
                    jsonStringer.key("logid").value(adData.getLogId());
                }
                jsonStringer.endObject();
                tStatsCore.reportEvent(adData.getCategory(), jsonStringer.toString(), 1);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }

    public static void reportTctc(Context context, ClickInfo clickInfo) {
        reportTctEvent(context, "tctc", clickInfo);
    }

    /**
     * Reads ClickInfo's sid and category fields directly and its other values through getters. It
     * passes 0 as reportEvent's third argument, where every other method here passes 1.
     */
    private static void reportTctEvent(Context context, String tctTp, ClickInfo ci) {
        int statsLevel = AdConfig.getInstance(context).getStatsLevel();
        if (1 <= statsLevel) {
            ToolStatsCore tStatsCore = ToolStatsCore.getInstance(context);
            try {
                JSONStringer jsonStringer = new JSONStringer().object()
                        .key("key").value(tctTp)
                        .key("sid").value(ci.sid)
                        .key("adpkg").value(ci.getAdPkg())
                        .key("id").value(ci.getId())
                        .key("ts").value(System.currentTimeMillis())
                        .key("tp").value("tk");
                if (!TextUtils.isEmpty(ci.getLogId())) {
                    jsonStringer.key("logid").value(ci.getLogId());
                }
                // Only the tctp event, sent after a successful Play Store launch, carries the
                // directgp value.
                if (tctTp.equals("tctp")) {
                    jsonStringer.key("directgp").value(ci.getDirectGp());
                }
                jsonStringer.endObject();
                tStatsCore.reportEvent(ci.category, jsonStringer.toString(), 0);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }

    public static void reportTctb(Context context, ClickInfo ci) {
        reportTctEvent(context, "tctb", ci);
    }

    /**
     * clz
     *
     * @param context
     * @param adData
     */
    public static void reportClz(Context context, AdData adData) {
        // A null context returns before AdConfig is touched. The same guard appears in
        // reportInstalled, but not in the other methods.
        if (context == null) {
            return;
        }
        int statsLevel = AdConfig.getInstance(context).getStatsLevel();
        // clz needs stats level 2 or higher, and it always goes to the fixed "behavior" category.
        if (2 <= statsLevel) {
            ToolStatsCore tStatsCore = ToolStatsCore.getInstance(context);
            try {
                JSONStringer sr = new JSONStringer().object()
                        .key("key").value("clz")
                        .key("sid").value(adData.getSid())
                        .key("adpkg").value(adData.getAdPkg())
                        .key("id").value(adData.getId())
                        .key("ts").value(System.currentTimeMillis())
                        .key("tp").value("tk");
                if (!TextUtils.isEmpty(adData.getLogId())) {
                    sr.key("logid").value(adData.getLogId());
                }
                sr.endObject();
                tStatsCore.reportEvent("behavior", sr.toString(), 1);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }

    /**
     * is_installed
     *
     * @param context
     * @param adData
     */
    public static void reportInstalled(Context context, AdData adData) {
        if (context == null) {
            return;
        }
        int statsLevel = AdConfig.getInstance(context).getStatsLevel();
        // is_installed uses the same level-2 threshold and the same "behavior" category as clz.
        if (2 <= statsLevel) {
            try {
                ToolStatsCore tStatsCore = ToolStatsCore.getInstance(context);
                JSONStringer sr = new JSONStringer().object()
                        .key("key").value("is_installed")
                        .key("sid").value(adData.getSid())
                        .key("adpkg").value(adData.getAdPkg())
                        .key("id").value(adData.getId())
                        .key("ts").value(System.currentTimeMillis())
                        .key("tp").value("tk");
                if (!TextUtils.isEmpty(adData.getLogId())) {
                    sr.key("logid").value(adData.getLogId());
                }
                sr.endObject();
                tStatsCore.reportEvent("behavior", sr.toString(), 1);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }

    public static void reportTctp(Context context, ClickInfo clickInfo) {
        reportTctEvent(context, "tctp", clickInfo);
    }

    /**
     * PlayStoreRedirect sends tct when the URL is null or when no activity can open it.
     */
    public static void reportTct(Context context, ClickInfo clickInfo) {
        reportTctEvent(context, "tct", clickInfo);
    }
}
