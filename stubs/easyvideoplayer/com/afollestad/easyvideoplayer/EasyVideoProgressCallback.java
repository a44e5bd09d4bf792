/*
 * Stand-in for EasyVideoPlayer (com.afollestad.easyvideoplayer), which no registry serves: written
 * for this app from its callers. Told the position and duration (ms) while a video plays.
 */
package com.afollestad.easyvideoplayer;

public interface EasyVideoProgressCallback {
    void onVideoProgressUpdate(int position, int duration);
}
