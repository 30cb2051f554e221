/*
 * Wraps one ad's JSON object and reads each field on demand through opt getters, so a missing key
 * yields 0 or "" instead of throwing.
 */
package com.daldato.dl.ad.base;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One ad of the list, read from its JSON: id, pkg, title, buttonDes, icon, bkgImg, videoUrl,
 * url (the click link), directgp, and the sid, sType and logId that AdModel adds.
 */
public class AdData {
    /**
     * The object given to the constructor is kept as is, so fields AdModel put into it show
     * through the getters.
     */
    public final JSONObject adInfo;
    /**
     * Valid from construction until setValid(false); both flags are volatile, so a change made on
     * one thread is seen on others.
     */
    private volatile boolean valid = true;
    private volatile boolean videoLoaded;

    public AdData(JSONObject adInfo) {
        this.adInfo = adInfo;
    }

    public long getId() {
        return adInfo.optLong("id");
    }

    public String getPkg() {
        return adInfo.optString("pkg");
    }

    public String getTitle() {
        return adInfo.optString("title");
    }

    public String getButtonDes() {
        return adInfo.optString("buttonDes");
    }

    public String getIconUrl() {
        return adInfo.optString("icon");
    }

    public String getBkgImg() {
        return adInfo.optString("bkgImg");
    }

    public String getVideoUrl() {
        return adInfo.optString("videoUrl");
    }

    public int getsId() {
        return adInfo.optInt("sid");
    }

    public String getsType() {
        return adInfo.optString("sType");
    }

    public String getLogId() {
        return adInfo.optString("logId");
    }

    public boolean isVideo() {
        // optString gives "" for a missing videoUrl, so an ad without one is not a video.
        return !TextUtils.isEmpty(getVideoUrl());
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    public void setVideoLoaded(boolean videoLoaded) {
        this.videoLoaded = videoLoaded;
    }
}
