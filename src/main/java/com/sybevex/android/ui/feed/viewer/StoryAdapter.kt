/*
 * Fills the horizontal story list of a story post. It inflates common_photo_item_story_image for
 * each item and binds the photo at that position through StoryPhotoHolder, passing the outer
 * callback down to every item.
 */
package com.sybevex.android.ui.feed.viewer

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.extra.model.Photo

class StoryAdapter(
    private var photos: ArrayList<Photo>,
    private val adapterCallback: FeedRecyclerAdapterCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.common_photo_item_story_image, parent, false)

        return StoryPhotoHolder(v, adapterCallback)

    }

    override fun getItemCount(): Int {
        return photos.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val photo = photos[position]
        (holder as StoryPhotoHolder).bindView(photo)

    }
}
