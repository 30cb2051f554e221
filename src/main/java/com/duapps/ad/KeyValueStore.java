/*
 * Reads and writes one request's saved values by column name. The put methods report success as a
 * boolean, the int and long getters fall back to the given default, and getString may return null.
 */
package com.duapps.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The saved state of one request: values by column name.
 */
public interface KeyValueStore {
    @Nullable
    String getString(@NonNull String key);

    boolean putInt(@NonNull String key, int value);

    boolean putLong(@NonNull String key, long value);

    boolean putString(@NonNull String key, String value);

    int getInt(@NonNull String key, int defaultValue);

    long getLong(@NonNull String key, long defaultValue);

    void ensureRow(@NonNull String key);

    void remove(@NonNull String key);
}
