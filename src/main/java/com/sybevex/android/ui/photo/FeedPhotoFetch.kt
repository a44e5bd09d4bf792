/*
 * Adapts the home feed request to PhotoFetch. It asks for the feed page that starts at skip and
 * passes the photos or the error to the callback. Because the continuation is tied to the token, a
 * token cancelled before the request ends means the callback never runs.
 */
package com.sybevex.android.ui.photo

import bolts.CancellationToken
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.network.Fetch

class FeedPhotoFetch: PhotoProvider.PhotoFetch {

    override fun fetch(skip: Int, cancellationToken: CancellationToken, callback: (photos: List<Photo>?, error: Exception?) -> Unit) {
        Fetch.feed(skip)
                .continueWith({ task ->
                    when {
                        task.isFaulted || task.isCancelled ->
                            callback(null, task.error)
                        task.isCompleted ->
                            callback(task.result, null)
                    }
                }, cancellationToken)
    }

}
