/*
 * Holds one row of a group list: an int type code, an optional hashtag and an optional click
 * listener.
 */
package com.sybevex.android.extra.adapter

import android.view.View
import com.sybevex.android.extra.model.Hashtag

class GroupListDataItem(
    @JvmField val type: Int,
    @JvmField val group: Hashtag?,
    @JvmField val listener: View.OnClickListener?
)
