package com.sybevex.android.ui.photo

import bolts.CancellationToken
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.network.Fetch

class PhotoPhotoFetch(val photo: Photo): PhotoProvider.PhotoFetch {

    override fun fetch(skip: Int, cancellationToken: CancellationToken, callback: (photos: List<Photo>?, error: Exception?) -> Unit) {
        // The one post is the whole list: a page after it (skip > 0) is empty, the end. The token
        // is ignored, so the callback runs even after cancellation.
        if (skip > 0) {
            callback(listOf(), null)
            return
        }
        Fetch.photo(photo.objectId, true)
                .continueWith { task ->
                    when {
                        task.isFaulted || task.isCancelled ->
                            callback(null, task.error)
                        else ->
                            callback(listOf(task.result), null)
                    }
                }
    }

}
