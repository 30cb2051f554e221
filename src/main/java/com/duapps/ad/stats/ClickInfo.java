package com.duapps.ad.stats;

import com.daldato.dl.ad.base.AdData;

import org.json.JSONObject;

/**
 * What a click handler and its reports need of an ad.
 */
public class ClickInfo {
    public final int sid;
    public final String sType;
    private final AdData ad;

    /**
     * sid and sType are read once, here.
     */
    public ClickInfo(JSONObject adInfo) {
        ad = new AdData(adInfo);
        sid = ad.getsId();
        sType = ad.getsType();
    }

    public String getPkg() {
        return ad.getPkg();
    }

    public long getId() {
        return ad.getId();
    }

    public String getLogId() {
        return ad.getLogId();
    }

    public String getUrl() {
        // Null, not empty, when the ad has no url.
        return ad.adInfo.optString("url", null);
    }

    /** 1 when the platform marks the ad's link as going straight to Google Play. */
    public int getDirectGp() {
        // 0 when the field is missing or not a number.
        return ad.adInfo.optInt("directgp");
    }
}
