/*
 * Performs one-time SDK setup and keeps the shared video ad player in step with the activity that
 * hosts it. init sets the network and tracker contexts at once. It then, on TaskExecutor,
 * registers activity lifecycle callbacks and prepares the download helper, guarded by a static
 * flag. The callbacks read the VideoAdControler singleton. Resume restarts a paused or idle
 * player, pause pauses it, and destroy stops it, when the activity contains the player's layout
 * view; for resume and pause it is enough that the activity is the controller's context.
 */
package com.daldato.dl.ad.states;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.daldato.dl.ad.video.DuVideoView;
import com.daldato.dl.ad.video.VideoAdControler;
import com.daldato.dl.ad.video.VideoState;
import com.daldato.dl.utils.DownloadHelper;
import com.duapps.ad.ActivityTracker;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetUtils;
import com.duapps.ad.base.TaskExecutor;

import java.io.File;

public class DLAdInit {

    private static boolean initialized = false;

    /**
     * 注册生命周期的监听
     */
    private static void registerLifecycleCallbacks(Context context) {
        // Lifecycle callbacks can only be registered on the Application; if the application
        // context is not one, nothing is registered.
        context = context.getApplicationContext();
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    VideoAdControler videoAdControler = VideoAdControler.getInstance();
                    DuVideoView duVideoView = videoAdControler.getDuVideoView();

                    if (duVideoView != null) {
                        // Looking up the video layout's id in this activity tells whether it hosts
                        // the player.
                        final View activityFromView = activity.findViewById(videoAdControler.getVideoLayout().getId());
                        if (activityFromView != null) {
                            LogHelper.d("DX-Toolbox", activityFromView.toString()+"activityFromView");
                            VideoState videoState = duVideoView.getState();
                            // Only PAUSED or IDLE players are started; a player in any other state
                            // is left as it is.
                            if (videoState == VideoState.PAUSED || videoState == VideoState.IDLE) {
                                duVideoView.start();
                            }
                        } else if(videoAdControler.context == activity){
                            VideoState videoState = duVideoView.getState();
                            if (videoState == VideoState.PAUSED || videoState == VideoState.IDLE) {
                                duVideoView.start();
                            }
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    VideoAdControler videoAdControler = VideoAdControler.getInstance();
                    DuVideoView duVideoView = videoAdControler.getDuVideoView();

                    if (duVideoView != null) {
                        View activityFromView = activity.findViewById(videoAdControler.getVideoLayout().getId());
                        if (activityFromView != null) {
                            duVideoView.pause();
                        } else if(videoAdControler.context == activity){
                            duVideoView.pause();
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    VideoAdControler videoAdControler = VideoAdControler.getInstance();
                    DuVideoView duVideoView = videoAdControler.getDuVideoView();

                    if (duVideoView != null) {
                        // Unlike resume and pause, destroy stops the player only when the layout
                        // view is found, with no context fallback.
                        View activityFromView = activity.findViewById(videoAdControler.getVideoLayout().getId());
                        if (activityFromView != null) {
                            duVideoView.stopComplete();
                        }
                    }
                }
            });
        }
    }

    public static void init(final Context context) {
        NetUtils.setContext(context);
        ActivityTracker.getInstance().init(context);

        // The setup runs asynchronously, so init returns before the callbacks are registered.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if(!initialized){
                    // Registered with the first setup only, so calling init twice adds no
                    // duplicate listeners.
                    registerLifecycleCallbacks(context);
                    // The download cache path is two nested directories joined with the platform
                    // separator.
                    DownloadHelper.getInstance().init(context, ".ducache" + File.separator + ".dlVideo");
                    // Set only after both steps finish, and only on the executor thread.
                    initialized = true;
                }
            }
        });
    }
}
