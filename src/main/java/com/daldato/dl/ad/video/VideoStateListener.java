package com.daldato.dl.ad.video;

/**
 * Told of DuVideoView's state changes and finished seeks.
 */
public interface VideoStateListener {
    /**
     * @param currentState the new state
     * @param targetState  the state a caller asked for when the change happened
     */
    void onStateChange(VideoState currentState, VideoState targetState);

    /**
     * @param position the position before the seek, in ms
     * @param seekTo   the position sought, in ms
     */
    void onSeekComplete(int position, int seekTo);
}
