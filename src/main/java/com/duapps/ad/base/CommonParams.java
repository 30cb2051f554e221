package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.NameValuePair;
import com.duapps.ad.d;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields every ad request carries: the client key and this device and app.
 */
public class CommonParams {
    public static List<NameValuePair> build(Context context, String clientKey) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new NameValuePair("key", clientKey));
        pairs.add(new NameValuePair("brand", d.l(context)));
        pairs.add(new NameValuePair("sdk", d.p(context)));
        pairs.add(new NameValuePair("pkg", d.a(context)));
        pairs.add(new NameValuePair("lc", d.r(context)));
        pairs.add(new NameValuePair("ntt", d.s(context)));
        pairs.add(new NameValuePair("vc", String.valueOf(d.j(context))));
        return pairs;
    }
}
