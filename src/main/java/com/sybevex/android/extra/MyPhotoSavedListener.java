/*
 * Callback interface with a single no-argument onDone method.
 */
package com.sybevex.android.extra;

public interface MyPhotoSavedListener {
    void onDone();
}
