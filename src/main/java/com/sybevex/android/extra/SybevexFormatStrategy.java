/*
 * Chooses the output video format for the transcoding library: videos whose shorter side exceeds
 * the chosen resolution are re-encoded as H.264 at that size with the caller's bitrate, keeping
 * landscape or portrait orientation. Smaller videos and all audio get null, which the library
 * treats as pass-through.
 */
package com.sybevex.android.extra;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class SybevexFormatStrategy implements MediaFormatStrategy {
    private static final String TAG = "SybevexFormatStrategy";

    private final int mVideoBitrate;

    private final Resolution mResolution;

    public enum Resolution {
        /**
         * Each constant supplies its longer and shorter output side in pixels; the default
         * branches are reached only by a constant without its own case.
         */
        SEVEN_TWENTY, FOUR_EIGHTY;

        int longer() {
            switch (this) {
                case SEVEN_TWENTY:
                    return 1280;
                case FOUR_EIGHTY:
                    return 854;
                default:
                    return -1;
            }
        }

        int shorter() {
            switch (this) {
                case SEVEN_TWENTY:
                    return 720;
                case FOUR_EIGHTY:
                    return 480;
                default:
                    return -1;
            }
        }
    }

    public SybevexFormatStrategy(int bitrate, Resolution resolution) {
        mVideoBitrate = bitrate;
        mResolution = resolution;
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int shorter, outWidth, outHeight;
        // Square input counts as landscape. Example: 1920x1080 with SEVEN_TWENTY has shorter side
        // 1080, above 720, so output is 1280x720; a 1080x1920 portrait gives 720x1280. The output
        // size comes from the resolution alone, not from the input's aspect ratio.
        if (width >= height) {
            shorter = height;
            outWidth = mResolution.longer();
            outHeight = mResolution.shorter();
        } else {
            shorter = width;
            outHeight = mResolution.longer();
            outWidth = mResolution.shorter();
        }

        // Videos already at or below the target resolution are passed through unchanged
        if (shorter <= mResolution.shorter()) {
            Log.d(TAG, "This video is less or equal to " + mResolution.shorter()
                    + "p, pass-through. (" + width + "x" + height + ")");
            return null;
        }

        MediaFormat outFormat =
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        // The bitrate is used exactly as given to the constructor, with no range check.
        outFormat.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
        outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        // Surface color format means the encoder takes frames from an input Surface rather than
        // from byte buffers.
        outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return outFormat;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        // Audio is never re-encoded, whatever the input format.
        return null;
    }
}
