/*
 * Stand-in for EasyVideoPlayer (com.afollestad.easyvideoplayer), which no registry serves: written
 * for this app from its callers. Time formatting for the player's labels.
 */
package com.afollestad.easyvideoplayer;

import java.util.Locale;

public class Util {

    /** Milliseconds as "mm:ss", with a leading "-" for a remaining time. */
    public static String getDurationString(long durationMs, boolean negativePrefix) {
        long seconds = Math.max(0, durationMs) / 1000;
        return String.format(Locale.getDefault(), "%s%02d:%02d", negativePrefix ? "-" : "", seconds / 60, seconds % 60);
    }
}
