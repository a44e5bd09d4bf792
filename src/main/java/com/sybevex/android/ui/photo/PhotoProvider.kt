/*
 * Holds the photo list for one source and loads it in pages through a PhotoFetch, telling
 * registered callbacks on the main thread. A refresh replaces the list and cancels any running
 * load. A load-more appends the next page, using the current list size as the offset, and is
 * refused while a load runs. Each entry expands through completeStory into a flat sequence, and
 * the index methods map flat positions to a story and a place in it. The companion caches one
 * provider per key, so screens asking for the same source share list and state until clear.
 */
package com.sybevex.android.ui.photo

import android.os.Handler
import android.os.Looper
import bolts.CancellationToken
import bolts.CancellationTokenSource
import com.sybevex.android.extra.model.Hashtag
import com.sybevex.android.extra.model.Photo

class PhotoProvider(val fetch: PhotoProvider.PhotoFetch, val key: String) {
    /**
     * Holds one entry per story, before completeStory expansion.
     */
    var photos = ArrayList<Photo>()

    var currentIndex: Int? = null

    private val callbacks = ArrayList<PhotoProviderCallback>()

    fun addCallback(callback: PhotoProviderCallback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: PhotoProviderCallback) {
        callbacks.remove(callback)
    }

    /**
     * Is non-null while a load is in flight, and is reset once its results have been handled.
     */
    internal var cancellation: CancellationTokenSource? = null
    fun fetch(more: Boolean, cancellationTokenSource: CancellationTokenSource): Boolean {
        // Returns false to say no load started. A source whose cancellation was requested no
        // longer blocks.
        if (more && cancellation?.isCancellationRequested == false) {
            return false
        }

        // If the cancelled load still calls back, the identity check below discards it.
        if (!more && cancellation?.isCancellationRequested == false) {
            cancellation?.cancel()
        }

        cancellation = cancellationTokenSource

        // The skip counts stories, not flattened photos. With 20 entries loaded, the next page
        // starts at 20.
        fetch.fetch(if (more) photos.size else 0, cancellationTokenSource.token) { photos, error ->
            main {
                // A newer fetch has replaced this one; its results are stale.
                if (cancellation !== cancellationTokenSource) return@main
                when {
                    error != null -> reportError(error)
                    photos != null -> {
                        if (more) {
                            this.photos.addAll(photos)
                        } else {
                            this.photos.clear()
                            this.photos.addAll(photos)
                        }

                        // An empty page means there are no more photos, so reachedEnd is true.
                        reportUpdate(photos.isEmpty())
                    }
                }
                // Only now may a load-more start, so it counts the photos just added.
                cancellation = null
            }
        }

        return true
    }

    internal fun reportUpdate(reachedEnd: Boolean) {
        callbacks.forEach { callback ->
            callback.didFetchPhotos(reachedEnd)
        }
    }

    internal fun reportError(e: Exception) {
        callbacks.forEach { callback ->
            callback.failedToFetchPhotos(e)
        }
    }

    /**
     * Stories of sizes 2 and 3 give a flat list of 5 photos.
     */
    val flattenedPhotos: List<Photo> get() {
        return photos.fold(ArrayList(), { acc, v -> acc.addAll(v.completeStory()); acc })
    }

    /**
     * Runs f at once on the main thread, and otherwise posts it there, so the list and the
     * callbacks are only touched on the main thread.
     */
    internal fun main(f: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) f()
        else Handler(Looper.getMainLooper()).post { f() }
    }

    /**
     * Returns -1, not null, when the photo is absent, because List.indexOf is used.
     */
    fun indexOf(photo: Photo): Int? {
        return flattenedPhotos.indexOf(photo)
    }

    /**
     * Sizes 2 and 3 give totals [2, 5]. Index 3 fails 3<2 and passes 3<5, so it maps to story 1.
     * Index 5 or more gives null.
     */
    fun storyIndexForIndex(index: Int): Int? {
        // Running total of flattened photos up to and including each story
        photos.fold(ArrayList<Int>(), { acc, v -> acc.add((acc.lastOrNull() ?: 0) + v.completeStory().size); acc })
                .forEachIndexed { i, v ->
                    if (index < v) return i
                }
        return null
    }

    /**
     * Sizes 2 and 3 with index 3 give 3-2=1, then 1-3=-2, which is below 0, so the result is
     * -2+3=1, the second photo of story 1.
     */
    fun inStoryIndexForIndex(index: Int): Int? {
        var start = index
        photos.forEach {
            start -= it.completeStory().size
            if (start < 0) return start + it.completeStory().size
        }
        return null
    }

    /**
     * The callback may run on any thread, and PhotoProvider moves it to the main thread.
     */
    interface PhotoFetch {
        fun fetch(skip: Int, cancellationToken: CancellationToken, callback: (photos: List<Photo>?, error: Exception?) -> Unit)
    }

    // Called on the main thread.
    interface PhotoProviderCallback {
        fun didFetchPhotos(reachedEnd: Boolean)

        fun failedToFetchPhotos(e: Exception)
    }

    companion object {

        private var photoProviders = HashMap<String, PhotoProvider>()

        fun getPhotoProvider(hashtag: Hashtag, excludeInStoryPhotos: Boolean): PhotoProvider {
            val fetch = HashtagPhotoFetch(hashtag, excludeInStoryPhotos)
            // The key is the hashtag id followed by "true" or "false", so the two story settings
            // get separate providers.
            val key = "" + hashtag.objectId + excludeInStoryPhotos

            // A cached provider keeps its original fetch object, and the one built above is
            // dropped.
            return photoProviders[key] ?: PhotoProvider(fetch, key).also { photoProvider ->
                photoProviders[key] = photoProvider
            }
        }

        fun getPhotoProviderHome(): PhotoProvider {
            val fetch = FeedPhotoFetch()
            val key = "home"
            return photoProviders[key] ?: PhotoProvider(fetch, key).also { photoProvider ->
                photoProviders[key] = photoProvider
            }
        }

        fun getPhotoProviderPhoto(photo: Photo): PhotoProvider {
            val fetch = PhotoPhotoFetch(photo)
            val key = photo.objectId

            return photoProviders[key] ?: PhotoProvider(fetch, key).also { photoProvider ->
                photoProviders[key] = photoProvider
            }
        }

        /**
         * Looks up a provider without creating one, returning null if none is cached.
         */
        fun getPhotoProvider(key: String): PhotoProvider? {
            return photoProviders[key]
        }

        /**
         * Providers still held elsewhere keep working, but later getters build fresh, empty ones.
         */
        fun clear() {
            photoProviders.clear()
        }

    }

}
