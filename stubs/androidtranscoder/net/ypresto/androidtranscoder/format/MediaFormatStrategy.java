/*
 * Stand-in for android-transcoder (net.ypresto.androidtranscoder), which no registry serves:
 * only the interface the app implements. A strategy gives the output format for a video or
 * audio track, or null to pass the track through unchanged.
 */
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
