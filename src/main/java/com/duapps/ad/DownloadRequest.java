package com.duapps.ad;

import java.util.List;
import java.util.Map;

/**
 * One request of the request sender: where it goes, how, and what came back.
 */
public class DownloadRequest {
    public final String url;
    public String redirectUrl;
    public int namespace;
    public String userAgent;
    /**
     * False unless set, so redirects are not followed by default.
     */
    public boolean followRedirects;
    public Map<String, String> requestHeaders;
    /** Response headers to copy into copiedHeaders. */
    public List<String> headersToCopy;
    public Map<String, List<String>> copiedHeaders;
    /** The file a download goes to; null for a post. */
    public String destination;
    /**
     * contentLength and statusCode start at 0, so 0 cannot be told apart from unset.
     */
    public long contentLength;
    public int statusCode;

    public DownloadRequest(String url) {
        this.url = url;
    }
}
