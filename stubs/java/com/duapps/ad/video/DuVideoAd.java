package com.duapps.ad.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the rewarded-video ad service's video ad (an outside service, not served here).
 * load makes the ad playable and tells the listeners on the main thread; playAd starts and ends
 * a playable ad at once, which uses it up, and tells the listeners its AdResult.
 */
public class DuVideoAd {
    private final CopyOnWriteArrayList<DuVideoAdListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mPlayable;

    public void setListener(DuVideoAdListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(DuVideoAdListener listener) {
        mListeners.remove(listener);
    }

    public boolean isAdPlayable() {
        return mPlayable;
    }

    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayable = true;
                for (DuVideoAdListener listener : mListeners) {
                    listener.onAdPlayable();
                }
            }
        });
    }

    public void playAd(Context context) {
        if (!mPlayable) {
            return;
        }
        mPlayable = false;
        for (DuVideoAdListener listener : mListeners) {
            listener.onAdStart();
        }
        AdResult result = new AdResult();
        for (DuVideoAdListener listener : mListeners) {
            listener.onAdEnd(result);
        }
    }
}
