package com.daldato.library.dxbase;

import com.daldato.dl.utils.DownloadHelper;

public class UrlKeyUtils {
    /**
     * The row key of a download: the url hashed as the video cache hashes its keys.
     */
    public static String toKey(String url) {
        // Keys match the video cache's only while both use this one hash.
        return DownloadHelper.hashKey(url);
    }
}
