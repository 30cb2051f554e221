/*
 * Builds a form-encoded query string from name/value pairs with URLEncoder, keeping list order.
 * For example, ("q", "a b") and ("k", null) give "q=a+b&k=".
 */
package com.duapps.ad;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class UrlEncoder {
    /**
     * The pairs as a UTF-8 query string, name=value joined by '&'; a null value is sent empty.
     */
    public static String encode(List<NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair pair : pairs) {
                // The separator goes before every pair but the first, so an empty list gives an
                // empty string.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                if (pair.getValue() != null) {
                    sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this catch should not run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
