/*
 * Builds the query fields shared by ad requests as an ordered list of name/value pairs: the given
 * client key first, then brand, API level, package, language, network type and version code, all
 * read from DeviceUtils.
 */
package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.DeviceUtils;
import com.duapps.ad.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields every ad request carries: the client key and this device and app.
 */
public class CommonParams {
    public static List<NameValuePair> build(Context context, String clientKey) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new NameValuePair("key", clientKey));
        pairs.add(new NameValuePair("brand", DeviceUtils.getBrand(context)));
        pairs.add(new NameValuePair("sdk", DeviceUtils.getApiLevel(context)));
        pairs.add(new NameValuePair("pkg", DeviceUtils.getPackageName(context)));
        pairs.add(new NameValuePair("lc", DeviceUtils.getLanguage(context)));
        pairs.add(new NameValuePair("ntt", DeviceUtils.getNetworkType(context)));
        // Only the version code goes through String.valueOf; the other DeviceUtils values are
        // added as returned.
        pairs.add(new NameValuePair("vc", String.valueOf(DeviceUtils.getVersionCode(context))));
        return pairs;
    }
}
