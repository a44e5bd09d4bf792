/*
 * Groups two callbacks: a no-argument event, which PushReceiver calls, and a Bitmap completion.
 */
package com.sybevex.android.extra;

import android.graphics.Bitmap;

public class MyListener {

    public interface onEventListener {
        void onEvent();
    }

    public interface OnBitmapDoneListener {
        void onDone(Bitmap bitmap);
    }
}
