package com.duapps.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Knows the activity in front (resumed) and registers lifecycle callbacks with the application.
 * Set going by the SDK's start, DLAdInit.init.
 */
public class ActivityTracker {
    private static final ActivityTracker sInstance = new ActivityTracker();

    private Application mApplication;
    private volatile Activity mForegroundActivity;

    public static ActivityTracker getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mApplication = (Application) context.getApplicationContext();
        mApplication.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                mForegroundActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (mForegroundActivity == activity) {
                    mForegroundActivity = null;
                }
            }
        });
    }

    /**
     * The resumed activity; null when none of the app's activities is in front.
     */
    public Activity getForegroundActivity() {
        return mForegroundActivity;
    }

    public void registerCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        mApplication.registerActivityLifecycleCallbacks(callbacks);
    }

    public void unregisterCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        mApplication.unregisterActivityLifecycleCallbacks(callbacks);
    }
}
