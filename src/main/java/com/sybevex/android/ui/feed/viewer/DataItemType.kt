/*
 * Four row kinds, whose ordinals serve as the adapter's view types.
 */
package com.sybevex.android.ui.feed.viewer

enum class DataItemType {
    POST_SINGLE,
    POST_STORY,
    DRAFT_SINGLE,
    DRAFT_STORY
}
