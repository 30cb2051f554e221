package com.daldato.dl.ad.video;

/**
 * States of the player in DuVideoView.
 */
public enum VideoState {
    IDLE,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    BUFFERING,
    PLAYBACK_COMPLETED,
    ERROR
}
