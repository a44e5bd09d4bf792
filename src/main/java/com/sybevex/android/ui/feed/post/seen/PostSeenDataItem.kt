/*
 * Pairs one user with the row kind the adapter binds it as.
 */
package com.sybevex.android.ui.feed.post.seen

import com.sybevex.android.network.jsonapi.models.feed.DataPostSeenUser

class PostSeenDataItem(val type: PostSeenDataItemType, val user: DataPostSeenUser)
