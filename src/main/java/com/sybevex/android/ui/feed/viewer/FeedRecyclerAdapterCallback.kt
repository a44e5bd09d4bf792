/*
 * Actions that feed row holders pass back to their host, mostly for a single Photo.
 * FeedRecyclerAdapter hands one instance to every holder, and the holders pass it on to
 * PhotoViewModel helpers and to StoryAdapter. Other entries carry IDs, hashtag names, tags, or
 * seen-by user lists.
 */
package com.sybevex.android.ui.feed.viewer

import com.sybevex.android.extra.model.Photo
import com.sybevex.android.network.jsonapi.models.feed.DataPostSeenUser

import java.util.ArrayList

interface FeedRecyclerAdapterCallback {
    fun deleteDraftPhoto(photo: Photo)
    fun editDraftPhoto(photo: Photo)
    fun openCommentModeOld(photo: Photo)
    fun didSelectPhoto(photo: Photo)
    fun didClickPlay(photo: Photo)
    fun didBecomeActiveField(photoId: String)
    fun didEndActiveField(photoId: String)
    fun didSelectLike(photo: Photo)
    fun didMakeComment(parseObjectId: String)
    fun showPostSeen(parseObjectId: String, postSeenUsers: ArrayList<DataPostSeenUser>)
    fun didSelectHashtag(hashtagNames: List<String>, photo: Photo)
    fun didSelectAddPhoto(photo: Photo)
    fun didSelectMore(photo: Photo)
    fun didSelectDownload(photo: Photo)
    fun didSelectTags(tags: Array<String>)
    fun didSelectTranslatePhoto(photo: Photo)
}
