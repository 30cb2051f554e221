package com.daldato.dl.ad.video;

/**
 * Told of the playing position, from DuVideoView's progress timer thread.
 */
public interface PositionCallback {
    /**
     * @param position        the current position, in ms
     * @param bufferPercentage the part buffered, in percent
     * @param duration        the video's length, in ms
     */
    void onPosition(int position, int bufferPercentage, int duration);
}
