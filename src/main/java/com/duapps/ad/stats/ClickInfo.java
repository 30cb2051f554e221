package com.duapps.ad.stats;

import org.json.JSONObject;

/**
 * What a click handler and its reports need of an ad.
 */
public class ClickInfo {
    public final int sid;
    public final String sType;
    private final JSONObject adInfo;

    public ClickInfo(JSONObject adInfo) {
        this.adInfo = adInfo;
        sid = adInfo.optInt("sid");
        sType = adInfo.optString("sType");
    }

    public String getPkg() {
        return adInfo.optString("pkg");
    }

    public long getId() {
        return adInfo.optLong("id");
    }

    public String getLogId() {
        return adInfo.optString("logId");
    }

    public String getUrl() {
        return adInfo.optString("url", null);
    }

    /** 1 when the platform marks the ad's link as going straight to Google Play. */
    public int getDirectGp() {
        return adInfo.optInt("directgp");
    }
}
