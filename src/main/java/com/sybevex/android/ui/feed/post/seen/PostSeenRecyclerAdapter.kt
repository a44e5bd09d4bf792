/*
 * Feeds PostSeenDataItem rows into a RecyclerView. Every row is inflated from post_seen_user into
 * a UserHolder whatever its view type, and USER rows are bound with their user. update swaps in
 * the whole list and redraws all rows, so callers pass a new list rather than editing the old one.
 */
package com.sybevex.android.ui.feed.post.seen

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class PostSeenRecyclerAdapter(private var items: ArrayList<PostSeenDataItem>) : RecyclerView.Adapter<UserHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        val view = layoutInflater.inflate(R.layout.post_seen_user, parent, false)

        return UserHolder(view)
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: UserHolder, position: Int) {
        val dataItem = this.items[position]
        when (dataItem.type) {
            PostSeenDataItemType.USER -> holder.bind(dataItem.user)
            else -> {
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val dataItem = this.items[position]
        // The view type is the enum ordinal, so USER gives 0.
        return dataItem.type.ordinal
    }

    fun update(data: ArrayList<PostSeenDataItem>) {
        this.items = data
        notifyDataSetChanged()
    }
}
