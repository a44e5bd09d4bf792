/*
 * Calls a feed host receives about photo count and comment mode.
 */
package com.sybevex.android.ui.feed.viewer

interface FeedFragmentCallback {
    fun updateNumberOfPhotos()
    fun didEnterCommentMode()
    fun didExitCommentMode()
}
