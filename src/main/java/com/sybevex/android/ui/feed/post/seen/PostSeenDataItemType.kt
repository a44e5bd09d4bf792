/*
 * Row kinds for the user list; USER is the only one.
 */
package com.sybevex.android.ui.feed.post.seen

enum class PostSeenDataItemType {
    USER
}
