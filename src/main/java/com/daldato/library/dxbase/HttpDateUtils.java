package com.daldato.library.dxbase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDateUtils {
    /**
     * RFC 1123 date, as HTTP headers such as If-Modified-Since carry it.
     */
    public static String format(Date date) {
        // Locale.US keeps the day and month names English. A new formatter is made per call
        // because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
