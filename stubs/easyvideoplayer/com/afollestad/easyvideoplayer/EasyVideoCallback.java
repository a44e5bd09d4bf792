/*
 * Stand-in for EasyVideoPlayer (com.afollestad.easyvideoplayer), which no registry serves: written
 * for this app from its callers. The player's events. This player has no retry or submit button,
 * so onRetry and onSubmit are never called.
 */
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {
    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);

    void onCompletion(EasyVideoPlayer player);

    void onRetry(EasyVideoPlayer player, Uri source);

    void onSubmit(EasyVideoPlayer player, Uri source);

    void onClickVideoFrame(EasyVideoPlayer player);
}
