package com.duapps.ad.base;

/**
 * Result of a load: onStart first, then onSuccess or onFail.
 */
public interface LoadCallback<T> {
    void onStart();

    void onSuccess(int code, T result);

    void onFail(int code, String msg);
}
