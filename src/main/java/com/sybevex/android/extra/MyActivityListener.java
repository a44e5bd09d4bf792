/*
 * Holds a callback interface that hands a single Hashtag to its listener.
 */
package com.sybevex.android.extra;

import com.sybevex.android.extra.model.Hashtag;

public class MyActivityListener {
    public interface onEventListener {
        void onEvent(Hashtag hashtag);
    }
}
