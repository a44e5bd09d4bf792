/*
 * Shows a list of DataItem rows, choosing one of four layouts and holders by the item's type.
 * getItemViewType returns the DataItemType ordinal, onCreateViewHolder maps that number back to a
 * layout and holder, and onBindViewHolder casts the holder to match the item's class. Every holder
 * gets the same FeedRecyclerAdapterCallback. update swaps in a new list and redraws everything.
 */
package com.sybevex.android.ui.feed.viewer

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

import java.util.ArrayList

const val REQUEST_TRANSLATE_CODE = 152

class FeedRecyclerAdapter(
        private var items: ArrayList<DataItem>,
        private val adapterCallback: FeedRecyclerAdapterCallback
    ) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Example: a DraftStory item has type DRAFT_STORY, ordinal 3, so it inflates draft_story
        // and gets a DraftStoryHolder.
        return when (viewType) {
            DataItemType.POST_SINGLE.ordinal -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.common_photo_item, parent, false)
                PostSingleHolder(view, adapterCallback)
            }
            DataItemType.POST_STORY.ordinal -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.post_story, parent, false)
                PostStoryHolder(view, adapterCallback)
            }
            DataItemType.DRAFT_SINGLE.ordinal -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.common_photo_item_draft, parent, false)
                DraftSingleHolder(view, adapterCallback)
            }
            DataItemType.DRAFT_STORY.ordinal -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.draft_story, parent, false)
                DraftStoryHolder(view, adapterCallback)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.common_photo_item, parent, false)
                PostSingleHolder(view, adapterCallback)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each cast holds only because getItemViewType and onCreateViewHolder agree on the same item
     * type; an item of any other class is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (item is DataItem.PostSingle) {
            (holder as PostSingleHolder).bindView(item.photo)
        }
        else if (item is DataItem.PostStory) {
            (holder as PostStoryHolder).bindView(item.photo)
        }
        else if (item is DataItem.DraftSingle) {
            (holder as DraftSingleHolder).bindView(item.photo)
        }
        else if (item is DataItem.DraftStory) {
            (holder as DraftStoryHolder).bindView(item.photo)
        }
    }

    /**
     * Both sides use ordinal at runtime, so reordering the enum keeps them consistent.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    /**
     * Keeps the given list itself rather than a copy, and notifyDataSetChanged rebinds every
     * visible row since no finer change is reported.
     */
    fun update(data: ArrayList<DataItem>) {
        items = data
        notifyDataSetChanged()
    }
}
