/*
 * Callback interface that receives a finished Bitmap together with a filename string.
 */
package com.sybevex.android.extra;

import android.graphics.Bitmap;

public interface MyFilterListener {
    void onDone(Bitmap bitmap, String filename);
}
