/*
 * Wraps a Photo as one of four feed row kinds, each fixing the DataItemType the adapter uses to
 * pick its layout.
 */
package com.sybevex.android.ui.feed.viewer

import com.sybevex.android.extra.model.Photo

sealed class DataItem(val type: DataItemType) {

    class PostSingle(val photo: Photo): DataItem(DataItemType.POST_SINGLE)
    class PostStory(val photo: Photo): DataItem(DataItemType.POST_STORY)
    class DraftSingle(val photo: Photo): DataItem(DataItemType.DRAFT_SINGLE)
    class DraftStory(val photo: Photo): DataItem(DataItemType.DRAFT_STORY)
}
