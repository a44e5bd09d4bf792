/*
 * Runs the hashtag photo query in the background, starting at skip, and passes the found photos or
 * the error to the callback. Because the continuation is bound to the token, cancelling the token
 * before the query finishes skips the callback.
 */
package com.sybevex.android.ui.photo

import bolts.CancellationToken
import com.sybevex.android.extra.model.Hashtag
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.network.Queries

class HashtagPhotoFetch(val hashtag: Hashtag, val excludeInStoryPhotos: Boolean): PhotoProvider.PhotoFetch {

    override fun fetch(skip: Int, cancellationToken: CancellationToken, callback: (photos: List<Photo>?, error: Exception?) -> Unit) {
        Queries.hashtagPhotosQuery(hashtag, excludeInStoryPhotos)
                .setSkip(skip)
                .findInBackground()
                .continueWith({ task ->
                    when {
                        // A cancelled task carries no error, so the callback can get null for both
                        // arguments. PhotoProvider then reports neither an update nor an error.
                        task.isCancelled || task.isFaulted ->
                            callback(null, task.error)
                        task.isCompleted ->
                            callback(task.result, null)
                    }
                }, cancellationToken)
    }

}
