/*
 * Sets up a video cache directory once, guarded by a static flag, and ties the player of the
 * shared DLVideoAdController to activity lifecycle events. initVideoCache moves onto the
 * TaskExecutor; on its first run it registers activity callbacks on the Application and
 * initializes VideoCacheManager with a ".ducache/.dlVideo" path. The callbacks start a paused or
 * idle player when the activity holding the controller's view, or the controller's own context,
 * resumes. They pause the player in the same cases, and destroy it when the activity holding the
 * view is destroyed.
 */
package com.duapps.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.daldato.dl.ad.video.DLVideoAdController;
import com.daldato.dl.ad.video.PlayerState;
import com.daldato.dl.ad.video.VideoPlayer;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.TaskExecutor;

import java.io.File;

public class VideoCacheInit {

    /**
     * Set only after both the callbacks and the cache are set up; it is read and written inside
     * the executor task.
     */
    private static boolean initialized = false;

    public static void initVideoCache(final Context context) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    // Registered with the cache's first setup, so a later call adds no second set
                    // of callbacks.
                    registerLifecycleCallbacks(context);
                    // The path is built with File.separator and passed to VideoCacheManager as a
                    // relative path.
                    VideoCacheManager.getInstance().init(context, ".ducache" + File.separator + ".dlVideo");
                    initialized = true;
                }
            }
        });
    }

    private static void registerLifecycleCallbacks(Context context) {
        Context appContext = context.getApplicationContext();
        // When the application context is not an Application, no callbacks are registered and the
        // player gets no lifecycle handling.
        if (appContext instanceof Application) {
            Application app = (Application) appContext;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // The controller is a shared singleton; when it has no video player, each
                    // callback does nothing.
                    DLVideoAdController controller = DLVideoAdController.getInstance();
                    VideoPlayer videoPlayer = controller.getVideoView();
                    if (videoPlayer != null) {
                        // The lookup succeeds only when this activity hosts a view with the
                        // controller view's id, which decides which branch handles it.
                        View decorView = activity.findViewById(controller.getView().getId());
                        if (decorView != null) {
                            LogHelper.d("DX-Toolbox", decorView.toString() + "activityFromView");
                            PlayerState state = videoPlayer.getState();
                            // Only a PAUSED or IDLE player is started, so a player in any other
                            // state is left untouched.
                            if (state == PlayerState.PAUSED || state == PlayerState.IDLE) {
                                videoPlayer.start();
                            }
                        } else {
                            //enter a new window
                            if (controller.mContext == activity) {
                                PlayerState state = videoPlayer.getState();
                                if (state == PlayerState.PAUSED || state == PlayerState.IDLE) {
                                    videoPlayer.start();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    DLVideoAdController controller = DLVideoAdController.getInstance();
                    VideoPlayer videoPlayer = controller.getVideoView();
                    if (videoPlayer != null) {
                        View decorView = activity.findViewById(controller.getView().getId());
                        if (decorView != null) {
                            // Pauses the player whenever the resuming rule above would have
                            // started it.
                            videoPlayer.pause();
                        } else {
                            //leave current window
                            if (controller.mContext == activity) {
                                videoPlayer.pause();
                            }
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    DLVideoAdController controller = DLVideoAdController.getInstance();
                    VideoPlayer videoPlayer = controller.getVideoView();
                    if (videoPlayer != null) {
                        View decorView = activity.findViewById(controller.getView().getId());
                        if (decorView != null) {
                            // Destroys the player only when this activity holds the view. The
                            // controller-context fallback used for resume and pause does not apply
                            // here.
                            videoPlayer.destroy();
                        }
                    }
                }
            });
        }
    }
}
