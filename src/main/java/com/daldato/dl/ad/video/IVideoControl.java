package com.daldato.dl.ad.video;

import android.net.Uri;
import android.view.View;

/**
 * Control of a video view beyond MediaController.MediaPlayerControl: setup, states, volume and the
 * controls.
 */
public interface IVideoControl {
    void setup(Uri uri);

    void stop();

    /** Ends playback as completed; the next start begins at 0. */
    void stopComplete();

    VideoState getState();

    /**
     * This is the state a caller asked for, which getState may not have reached yet.
     */
    VideoState getTargetState();

    long getInitialBufferTime();

    View getView();

    float getVolume();

    void setRequestedVolume(float volume);

    void hide(boolean animated);

    void setControlsAnchorView(View anchorView);

    void setFullScreen(boolean fullScreen);

    void setVideoMPD(String pathToMPD);

    void setVideoStateChangeListener(VideoStateListener listener);
}
