package com.daldato.dl.ad.video;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import com.duapps.ad.base.LogHelper;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View that plays one video into a TextureView through a MediaPlayer. It tracks its own state
 * alongside targetState, the state a caller asked for. Playback begins only once the player is
 * prepared and the surface texture is available, whichever happens last.
 */
@SuppressWarnings("all")
public class DuVideoView extends TextureView implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl, IVideoControl {
    private static final String TAG = DuVideoView.class.getSimpleName();

    private Timer progressTimer;
    private long progressInterval = 1000;
    private final String uniqueId;

    private PositionCallback positionCallback;

    private VideoState state = VideoState.IDLE;
    private VideoState targetState = VideoState.IDLE;
    private int savedPosition = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private float volume = 0;
    private long initialBufferTime;
    private boolean fullScreen = false;

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri uri;
    private int lastPosition = 0;
    private MediaController mediaController;
    private View anchorView;
    private boolean controlsHidden = false;
    private VideoStateListener stateListener;

    private MediaMetadataRetriever frameRetriever;

    public DuVideoView(Context context) {
        super(context);
        // Random in [0, 10000000), so two views can share an id.
        uniqueId = String.valueOf(new Random().nextInt(10000000));
    }

    /**
     * Replaces any running timer. Position is reported every progressInterval ms, the first time
     * after a fifth of it: 1000 ms gives a first tick at 200 ms. Runs on the Timer thread, not the
     * UI thread.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            stopVideoProgressTimer();
        }
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (positionCallback != null && mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            int currentPosition = mediaPlayer.getCurrentPosition();
                            int duration = mediaPlayer.getDuration();
                            // Once position reaches duration, the timer cancels itself. Ticks
                            // while the player is not playing report nothing.
                            if (currentPosition >= duration) {
                                stopVideoProgressTimer();
                            } else {
                                positionCallback.onPosition(currentPosition, 0, duration);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, progressInterval / 5, progressInterval);
    }

    private boolean isInPlayableState() {
        return (state == VideoState.PREPARED || state == VideoState.STARTED || state == VideoState.PAUSED || state == VideoState.PLAYBACK_COMPLETED);
    }

    /**
     * The listener fires only on a real change and also gets the requested target state.
     */
    private void setVideoState(VideoState newState) {
        if (newState != state) {
            this.state = newState;
            if (stateListener != null) {
                stateListener.onStateChange(state, targetState);
            }
        }
    }

    @Override
    public boolean canPause() {
        return state != VideoState.PREPARING;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        if (mediaPlayer != null) {
            return mediaPlayer.getAudioSessionId();
        } else {
            return 0;
        }
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        if (mediaPlayer == null) {
            return 0;
        } else {
            return mediaPlayer.getDuration();
        }
    }

    /**
     * frameRetriever is created in setup only for non-asset URIs and released in stop(); without
     * it, or before the video is playable, there is no frame. The time is in microseconds, as
     * MediaMetadataRetriever expects.
     */
    public Bitmap getFrameBitmap(int timeUs, int option) {
        if (!isInPlayableState() || frameRetriever == null) {
            return null;
        }

        LogHelper.d(TAG, "get frame at ----> " + timeUs);
        return frameRetriever.getFrameAtTime(timeUs, option);
    }

    @Override
    public long getInitialBufferTime() {
        return this.initialBufferTime;
    }

    @Override
    public VideoState getState() {
        return state;
    }

    @Override
    public VideoState getTargetState() {
        return targetState;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void hide(boolean animated) {
        if (mediaController != null) {
            mediaController.setVisibility(View.GONE);
        }
        controlsHidden = true;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LogHelper.d(TAG, "onBufferingUpdate : " + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Any error ends playback. Listeners see ERROR, then stop() releases the player and reports
     * IDLE. Returning true marks the error handled, so the player does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setVideoState(VideoState.ERROR);
        stop();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                LogHelper.d(TAG, "--MEDIA_INFO_BUFFERING_START-->" + extra);
                setVideoState(VideoState.BUFFERING);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                LogHelper.d(TAG, "--MEDIA_INFO_BUFFERING_END-->" + extra);
                // Buffering end always maps back to STARTED.
                setVideoState(VideoState.STARTED);
                break;

            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                LogHelper.d(TAG, "--MEDIA_INFO_VIDEO_RENDERING_START-->" + extra);
                break;

        }

        return false;
    }

    /**
     * Fits the video's aspect ratio inside the measure spec. Until the video size is known (0x0),
     * the spec's default size is used. Example: a 1280x720 video in an EXACTLY 1080x1080 spec
     * gives 1280*1080 > 720*1080, so height = 720*1080/1280 = 607 and width = 1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if(videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            if(widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                if(videoWidth * heightSpecSize < videoHeight * widthSpecSize) {
                    width = videoWidth * heightSpecSize / videoHeight;
                } else if(videoWidth * heightSpecSize > videoHeight * widthSpecSize) {
                    height = videoHeight * widthSpecSize / videoWidth;
                    width = widthSpecSize;
                } else {
                    width = widthSpecSize;
                    height = heightSpecSize;
                }
            } else if(widthSpecMode == MeasureSpec.EXACTLY) {
                int desiredHeight = videoHeight * widthSpecSize / videoWidth;
                if(heightSpecMode == MeasureSpec.AT_MOST && desiredHeight > heightSpecSize) {
                    width = widthSpecSize;
                    height = heightSpecSize;
                } else {
                    height = desiredHeight;
                    width = widthSpecSize;
                }
            } else if(heightSpecMode == MeasureSpec.EXACTLY) {
                width = videoWidth * heightSpecSize / videoHeight;
                if(widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    height = heightSpecSize;
                } else {
                    height = heightSpecSize;
                }
            } else {
                // Neither side is fixed, so it starts from the natural video size. It shrinks to
                // fit an AT_MOST height first, then an AT_MOST width, keeping the ratio each time.
                int desiredWidth = videoWidth;
                int desiredHeight = videoHeight;
                if(heightSpecMode == MeasureSpec.AT_MOST && desiredHeight > heightSpecSize) {
                    desiredWidth = videoWidth * heightSpecSize / videoHeight;
                    height = heightSpecSize;
                } else {
                    height = desiredHeight;
                }
                if(widthSpecMode == MeasureSpec.AT_MOST && desiredWidth > widthSpecSize) {
                    height = videoHeight * widthSpecSize / videoWidth;
                    width = widthSpecSize;
                } else {
                    width = desiredWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setVideoState(VideoState.PREPARED);
        if (fullScreen) {
            mediaController = new MediaController(getContext());
            mediaController.setAnchorView(anchorView == null ? this : anchorView);
            mediaController.setMediaPlayer(this);
            mediaController.setEnabled(true);
        }

        // A volume set before preparation was only stored, since setRequestedVolume skips the
        // player while IDLE or PREPARING. It is applied here.
        setRequestedVolume(volume);
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        // A saved position at or past the end is dropped, so start() does not seek beyond the
        // duration.
        if (savedPosition > 0) {
            if (savedPosition >= mediaPlayer.getDuration()) {
                savedPosition = 0;
            }
        }
        // Starts only if a caller asked and the texture exists. Otherwise
        // onSurfaceTextureAvailable starts it.
        if (targetState == VideoState.STARTED) {
            if (isAvailable()) {
                start();
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (stateListener != null) {
            // The listener gets the position before the seek and the seek target.
            stateListener.onSeekComplete(lastPosition, savedPosition);
        }
        // Clearing savedPosition stops a later start() from seeking again.
        savedPosition = 0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogHelper.d(TAG, "onSurfaceTextureAvailable-> w&h:" + width + "," + height);
        // One Surface is reused until the texture is destroyed.
        if(this.surface == null) {
            this.surface = new Surface(surface);
        }
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(this.surface);
            if (targetState == VideoState.STARTED && state == VideoState.PREPARED) {
                start();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogHelper.d(TAG, "onSurfaceTextureDestroyed->");
        // The Surface is released here, and the next available texture builds a new one. stop()
        // keeps the current position in savedPosition, so a later start() runs setup again and
        // seeks back there.
        if(this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        targetState = VideoState.STARTED;
        stop();
        // Returning true lets TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LogHelper.d(TAG, "onSurfaceTextureSizeChanged-> w&h:" + width + "," + height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        // Relayout only once a real size is known.
        if (videoWidth != 0 && videoHeight != 0) {
            requestLayout();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            if (canPause()) {
                mediaPlayer.pause();
                // A finished playback keeps PLAYBACK_COMPLETED instead of PAUSED.
                if (state != VideoState.PLAYBACK_COMPLETED) {
                    setVideoState(VideoState.PAUSED);
                }
            }
        } else {
            setVideoState(VideoState.IDLE);
        }
    }

    @Override
    public void seekTo(int msec) {
        if (mediaPlayer != null && isInPlayableState()) {
            // While playable, only 0 < msec < duration is applied. When not playable, msec is
            // stored and start() seeks to it after preparation.
            if (msec < getDuration() && msec > 0) {
                lastPosition = getCurrentPosition();
                savedPosition = msec;
                mediaPlayer.seekTo(msec);
            }
        } else {
            savedPosition = msec;
        }
    }

    @Override
    public void setControlsAnchorView(View anchorView) {
        this.anchorView = anchorView;
        // Consumes every touch on the anchor and toggles the controller on release, unless hide()
        // was called.
        anchorView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!controlsHidden && mediaController != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    } else {
                        mediaController.show();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (this.fullScreen) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (!controlsHidden && mediaController != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (mediaController.isShowing()) {
                            mediaController.hide();
                        } else {
                            mediaController.show();
                        }
                    }
                    return true;
                }
            });
        }
    }

    public void setPositionCallback(PositionCallback positionCallback) {
        this.positionCallback = positionCallback;
    }

    @Override
    public void setRequestedVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null && state != VideoState.PREPARING && state != VideoState.IDLE) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void setVideoMPD(String pathToMPD) {
        //FIXME Not support
    }

    @Override
    public void setVideoStateChangeListener(VideoStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Reuses an existing player after reset, or creates one. Any exception releases the player and
     * leaves state ERROR.
     */
    @Override
    public void setup(Uri uri) {
        this.uri = uri;
        MediaPlayer mp;
        if(mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.setSurface(null);
            mp = mediaPlayer;
        } else {
            mp = new MediaPlayer();
        }

        try {
            if (uri.getScheme().equals("asset")) {
                AssetFileDescriptor afd = null;
                try {
                    afd = getContext().getAssets().openFd(uri.getPath().substring(1));
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } catch (IOException | SecurityException ioe) {
                    LogHelper.d(TAG, "Failed to open assets " + ioe);
                    setVideoState(VideoState.ERROR);
                } finally {
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException ioe) {
                            LogHelper.d(TAG, "Unable to close" + ioe);
                        }

                    }
                }
            } else {
                mp.setDataSource(getContext(), uri);
                //prepare frameretriever; a retriever from an earlier setup takes the new source
                if (frameRetriever == null) frameRetriever = new MediaMetadataRetriever();
                frameRetriever.setDataSource(getContext(), uri);
            }
            // With looping on, reaching the end does not call onCompletion. Completion is
            // signalled through stopComplete().
            mp.setLooping(true);
            mp.setOnBufferingUpdateListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            mp.setOnInfoListener(this);
            mp.setOnPreparedListener(this);
            mp.setOnVideoSizeChangedListener(this);
            mp.setOnSeekCompleteListener(this);
            // Returns at once, and onPrepared continues from there. The player is stored and
            // PREPARING reported only after this call succeeds.
            mp.prepareAsync();
            if(surface != null) {
                mp.setSurface(surface);
            }
            mediaPlayer = mp;
            setVideoState(VideoState.PREPARING);
        } catch (Exception e) {
            setVideoState(VideoState.ERROR);
            mp.release();
            mediaPlayer = null;
            LogHelper.e(TAG, "Cannot prepare media player with SurfaceTexture: ", e);
        }
        setSurfaceTextureListener(this);
    }

    @Override
    public void start() {
        // Set first, so a player created by setup here, or one still preparing, starts itself in
        // onPrepared.
        targetState = VideoState.STARTED;
        if (mediaPlayer == null) {
            setup(uri);
        } else if (state != VideoState.PREPARING) {
            // Without a texture the player is not started yet. onSurfaceTextureAvailable starts it
            // once prepared.
            if(isAvailable()) {
                mediaPlayer.start();
                setVideoState(VideoState.STARTED);
            }
            if (savedPosition > 0) {
                mediaPlayer.seekTo(savedPosition);
            }
            startProgressTimer();
        }
    }

    @Override
    public void stop() {
        targetState = VideoState.IDLE;
        if (mediaPlayer != null) {
            // A position of 0 keeps the earlier saved value.
            int currentPosition = mediaPlayer.getCurrentPosition();
            if (currentPosition > 0) {
                savedPosition = currentPosition;
            }
            stopVideoProgressTimer();
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            if (mediaController != null) {
                mediaController.hide();
                mediaController.setEnabled(false);
            }
        }
        if (frameRetriever != null) {
            // release() declares IOException on newer SDKs.
            try {
                frameRetriever.release();
            } catch (IOException ioe) {
                LogHelper.d(TAG, "Unable to release" + ioe);
            }
            frameRetriever = null;
        }
        setVideoState(VideoState.IDLE);
    }

    @Override
    public void stopComplete() {
        // Listeners see PLAYBACK_COMPLETED, then IDLE from stop(). The resume point is cleared so
        // the next start begins at 0.
        setVideoState(VideoState.PLAYBACK_COMPLETED);
        stop();
        savedPosition = 0;
    }

    public void stopVideoProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

}
