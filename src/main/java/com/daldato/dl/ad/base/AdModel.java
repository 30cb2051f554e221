package com.daldato.dl.ad.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the ad list: the "datas" object of the ad response, whose "list" holds the ads.
 */
public class AdModel {
    public final String clientKey;
    public final String logId;
    public final int sid;
    public final String sType;
    public final int pageNum;
    public final int pageSize;
    private final List<AdData> adList = new ArrayList<AdData>();

    public AdModel(String clientKey, String logId, int sid, String sType, int pageNum, int pageSize,
            JSONObject datas) throws JSONException {
        this.clientKey = clientKey;
        this.logId = logId;
        this.sid = sid;
        this.sType = sType;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        JSONArray list = datas.optJSONArray("list");
        // At most pageSize ads are kept; a missing or empty list gives an empty page.
        for (int i = 0; list != null && i < list.length() && i < pageSize; i++) {
            // An item that is not an object throws JSONException and fails the whole page; the
            // objects are changed in place.
            JSONObject adInfo = list.getJSONObject(i);
            // Each ad carries where it came from, for its reports and clicks.
            adInfo.put("sid", sid).put("sType", sType).put("logId", logId);
            adList.add(new AdData(adInfo));
        }
    }

    public List<AdData> getAdList() {
        return adList;
    }
}
