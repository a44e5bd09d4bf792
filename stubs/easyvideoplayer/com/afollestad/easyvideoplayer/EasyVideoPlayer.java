/*
 * Stand-in for EasyVideoPlayer (com.afollestad.easyvideoplayer), which no registry serves: written
 * for this app from its callers. A video view built on android.widget.VideoView (MediaPlayer):
 * plays a source, reports its events and, while playing, its progress; a seek bar of the app can
 * drive it. It draws no controls of its own: with controls enabled a tap plays or pauses, after
 * disableControls() a tap goes to the callback's onClickVideoFrame.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

/**
 * EasyVideoPlayer feeds these seek bar callbacks from a seek bar it draws itself. This stub has no
 * seek bar of its own, so onProgressChanged and the touch callbacks run only for a seek bar that
 * the app registers with this view as its listener.
 */
public class EasyVideoPlayer extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private static final int PROGRESS_INTERVAL_MS = 100;

    private final VideoView videoView;
    private EasyVideoCallback callback;
    private EasyVideoProgressCallback progressCallback;
    private boolean autoPlay;
    private boolean controlsDisabled;
    private boolean wasPlaying;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (progressCallback != null) {
                progressCallback.onVideoProgressUpdate(getCurrentPosition(), getDuration());
            }
            if (isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        if (callback != null) {
                            callback.onBuffering(percent);
                        }
                    }
                });
                if (callback != null) {
                    callback.onPrepared(EasyVideoPlayer.this);
                }
                if (autoPlay) {
                    start();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                removeCallbacks(progressUpdater);
                if (callback != null) {
                    callback.onCompletion(EasyVideoPlayer.this);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                removeCallbacks(progressUpdater);
                if (callback != null) {
                    callback.onError(EasyVideoPlayer.this, new Exception("Video playback failed: what " + what + ", extra " + extra));
                }
                return true;
            }
        });
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsDisabled) {
                    if (callback != null) {
                        callback.onClickVideoFrame(EasyVideoPlayer.this);
                    }
                } else if (isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void setProgressCallback(EasyVideoProgressCallback callback) {
        this.progressCallback = callback;
    }

    /** Whether playback starts by itself once the source is prepared. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Loads the video; the callback hears onPreparing now and onPrepared when it can play. */
    public void setSource(Uri source) {
        if (callback != null) {
            callback.onPreparing(this);
        }
        videoView.setVideoURI(source);
    }

    public void disableControls() {
        controlsDisabled = true;
    }

    public void start() {
        videoView.start();
        removeCallbacks(progressUpdater);
        post(progressUpdater);
        if (callback != null) {
            callback.onStarted(this);
        }
    }

    public void pause() {
        videoView.pause();
        removeCallbacks(progressUpdater);
        if (callback != null) {
            callback.onPaused(this);
        }
    }

    public void seekTo(int position) {
        videoView.seekTo(position);
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /** In ms; -1 before the video is prepared. */
    public int getDuration() {
        return videoView.getDuration();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    // A seek bar dragged by the user moves playback; playing pauses while it is held.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        wasPlaying = isPlaying();
        if (wasPlaying) {
            videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (wasPlaying) {
            videoView.start();
            removeCallbacks(progressUpdater);
            post(progressUpdater);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(progressUpdater);
        super.onDetachedFromWindow();
    }
}
