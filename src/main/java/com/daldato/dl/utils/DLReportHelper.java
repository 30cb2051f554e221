/*
 * Builds small JSON stats events about ad display and clicks and sends them through ToolStatsCore,
 * each gated by the report switch from AdSettings. Click outcomes share reportEvent and differ
 * only in the event key. The close, installed, invoke_show and show events have their own builders
 * fed from AdData. Every event carries the sid, ad package, ad id, a millisecond timestamp and the
 * log id when it is not empty; a JSONException drops the event and is only logged.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.dl.ad.base.AdData;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.stats.ClickInfo;
import com.duapps.ad.stats.ToolStatsCore;

import org.json.JSONException;
import org.json.JSONStringer;

public class DLReportHelper {
    private DLReportHelper() {
    }

    /**
     * Sends nothing when the switch is below 1. The event goes out under the click's sType with a
     * final argument of 0, where the AdData events pass 1. directgp is added only for the Play
     * outcome key tctp.
     */
    private static void reportEvent(Context aContext, String eventKey, ClickInfo info) {
        int switcher = AdSettings.getInstance(aContext).getReportSwitch();
        if (switcher >= 1) {
            ToolStatsCore coreApi = ToolStatsCore.getInstance(aContext);
            try {
                JSONStringer stringer = new JSONStringer().object()
                        .key("key").value(eventKey)
                        .key("sid").value(info.sid)
                        .key("adpkg").value(info.getPkg())
                        .key("id").value(info.getId())
                        .key("ts").value(System.currentTimeMillis());
                if (!TextUtils.isEmpty(info.getLogId())) {
                    stringer.key("logid").value(info.getLogId());
                }
                if (eventKey.equals("tctp")) {
                    stringer.key("directgp").value(info.getDirectGp());
                }
                stringer.endObject();
                coreApi.reportEvent(info.sType, stringer.toString(), 0);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }

    /**
     * Each click entry point only picks the event key. VideoAdControler sends tctc on every
     * container click, and DLClickHandler sends tctb, tctp or tct when the outcome is a browser,
     * Play or a toast.
     */
    public static void reportClick(Context aContext, ClickInfo info) {
        reportEvent(aContext, "tctc", info);
    }

    public static void reportClick2Browser(Context aContext, ClickInfo info) {
        reportEvent(aContext, "tctb", info);
    }

    public static void reportClick2Play(Context aContext, ClickInfo info) {
        reportEvent(aContext, "tctp", info);
    }

    public static void reportClick2Toast(Context aContext, ClickInfo info) {
        reportEvent(aContext, "tct", info);
    }

    /**
     * Unlike the show events, this needs a switch of at least 2, sends nothing for a null context,
     * and goes out under the fixed type behavior instead of the ad's sType.
     */
    public static void reportClose(Context aContext, AdData adData) {
        if (aContext != null && AdSettings.getInstance(aContext).getReportSwitch() >= 2) {
            ToolStatsCore coreApi = ToolStatsCore.getInstance(aContext);
            try {
                JSONStringer stringer = new JSONStringer().object()
                        .key("key").value("clz")
                        .key("sid").value(adData.getsId())
                        .key("adpkg").value(adData.getPkg())
                        .key("id").value(adData.getId())
                        .key("ts").value(System.currentTimeMillis());
                if (!TextUtils.isEmpty(adData.getLogId())) {
                    stringer.key("logid").value(adData.getLogId());
                }
                stringer.endObject();
                coreApi.reportEvent("behavior", stringer.toString(), 1);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }

    /**
     * Here and in reportShow the ad id is wrapped in an ids array, where the click events use a
     * single id field.
     */
    public static void reportInvokeShow(Context context, AdData adData) {
        int switcher = AdSettings.getInstance(context).getReportSwitch();
        if (switcher >= 1) {
            ToolStatsCore coreApi = ToolStatsCore.getInstance(context);
            try {
                JSONStringer stringer = new JSONStringer().object()
                        .key("key").value("invoke_show")
                        .key("sid").value(adData.getsId())
                        .key("adpkg").value(adData.getPkg())
                        .key("ids").array()
                        .value(adData.getId())
                        .endArray()
                        .key("ts").value(System.currentTimeMillis());
                if (!TextUtils.isEmpty(adData.getLogId())) {
                    stringer.key("logid").value(adData.getLogId());
                }
                stringer.endObject();
                coreApi.reportEvent(adData.getsType(), stringer.toString(), 1);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }

    /**
     * Same gate, null check and behavior type as reportClose, keyed is_installed.
     */
    public static void reportIsInstalled(Context aContext, AdData adData) {
        if (aContext != null && AdSettings.getInstance(aContext).getReportSwitch() >= 2) {
            ToolStatsCore coreApi = ToolStatsCore.getInstance(aContext);
            try {
                JSONStringer stringer = new JSONStringer().object()
                        .key("key").value("is_installed")
                        .key("sid").value(adData.getsId())
                        .key("adpkg").value(adData.getPkg())
                        .key("id").value(adData.getId())
                        .key("ts").value(System.currentTimeMillis());
                if (!TextUtils.isEmpty(adData.getLogId())) {
                    stringer.key("logid").value(adData.getLogId());
                }
                stringer.endObject();
                coreApi.reportEvent("behavior", stringer.toString(), 1);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }

    /**
     * fail carries the outcome code from VideoAdControler: 0 when the ad was actually displayed,
     * otherwise the reason checkStrategy blocked it.
     */
    public static void reportShow(Context context, AdData adData, int fail) {
        int switcher = AdSettings.getInstance(context).getReportSwitch();
        if (switcher >= 1) {
            ToolStatsCore coreApi = ToolStatsCore.getInstance(context);
            try {
                JSONStringer stringer = new JSONStringer().object()
                        .key("key").value("show")
                        .key("sid").value(adData.getsId())
                        .key("adpkg").value(adData.getPkg())
                        .key("fail").value(fail)
                        .key("ids").array()
                        .value(adData.getId())
                        .endArray()
                        .key("ts").value(System.currentTimeMillis());
                if (!TextUtils.isEmpty(adData.getLogId())) {
                    stringer.key("logid").value(adData.getLogId());
                }
                stringer.endObject();
                coreApi.reportEvent(adData.getsType(), stringer.toString(), 1);
            } catch (JSONException e) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d("ToolStatsHelper", "create report content failed.", e);
                }
            }
        }
    }
}
