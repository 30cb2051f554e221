package com.daldato.library.dxbase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UrlKeyUtils {
    /**
     * The md5 of the url in hex, used as the row key of a download.
     */
    public static String toKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return String.valueOf(url.hashCode());
        }
    }
}
