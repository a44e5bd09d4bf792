package com.sybevex.android.ui.photo

import bolts.CancellationToken
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.network.Fetch

class PhotoPhotoFetch(val photo: Photo): PhotoProvider.PhotoFetch {

    override fun fetch(skip: Int, cancellationToken: CancellationToken, callback: (photos: List<Photo>?, error: Exception?) -> Unit) {
        // Both skip and the token are ignored. Every call yields the same one-photo list, and the
        // callback runs even after cancellation.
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
