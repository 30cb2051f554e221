package com.duapps.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Every outcome arrives here; there is no separate error method.
 */
public interface ResponseCallback {
    /**
     * request.statusCode holds the result; response is null on failure.
     */
    void onResponse(@NonNull Context context, @NonNull DownloadRequest request, @Nullable byte[] response);
}
