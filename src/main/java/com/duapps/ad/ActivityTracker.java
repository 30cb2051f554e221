package com.duapps.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.daldato.outerads.OuterAdsPrefs;

/**
 * Knows the activity in front (resumed), records the app's exit time when its last started
 * activity stops, and registers lifecycle callbacks with the application.
 * Set going by the SDK's start, DLAdInit.init.
 */
public class ActivityTracker {
    /**
     * Created eagerly, but mApplication stays null until init runs.
     */
    private static final ActivityTracker sInstance = new ActivityTracker();

    private Application mApplication;
    private volatile Activity mForegroundActivity;

    public static ActivityTracker getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // A second init registers a second, independent set of callbacks.
        mApplication = (Application) context.getApplicationContext();
        mApplication.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            // Lifecycle callbacks arrive on the main thread, so this needs no lock. It counts only
            // starts seen since init, but stops of activities started earlier also lower it.
            private int mStarted;

            @Override
            public void onActivityStarted(Activity activity) {
                mStarted++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The next activity starts before the one it replaces stops, so 0 is the app's exit.
                if (--mStarted == 0) {
                    OuterAdsPrefs.saveExitTime(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // mForegroundActivity is volatile, so readers on other threads see the latest
                // resumed activity.
                mForegroundActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears only when the pausing activity is the recorded one, so a late pause of an
                // old activity leaves the newly resumed one in place.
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
        // Throws NullPointerException if init has not run.
        mApplication.registerActivityLifecycleCallbacks(callbacks);
    }

    public void unregisterCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        mApplication.unregisterActivityLifecycleCallbacks(callbacks);
    }
}
