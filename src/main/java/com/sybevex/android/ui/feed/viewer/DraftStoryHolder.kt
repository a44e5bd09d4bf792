/*
 * Binds a draft Photo that is a story into a feed row. The story's photos come from completeStory
 * and fill a nested horizontal RecyclerView through a new StoryAdapter that shares this holder's
 * callback. The other views are found by ID and passed to the same PhotoViewModel helpers the
 * single-draft holder uses, minus caption and bottom author name. The hashtag step needs its two
 * calls in order, the first's result feeding the second. Edit and delete buttons are wired last.
 */
package com.sybevex.android.ui.feed.viewer

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.lujun.androidtagview.TagContainerLayout

import com.sybevex.android.R
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.ui.photo.PhotoViewModel

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class DraftStoryHolder (v: View, private var adapterCallback: FeedRecyclerAdapterCallback) :
    RecyclerView.ViewHolder(v) {
    var view: View = v
    private var photo: Photo? = null

    /**
     * Runs for each DraftStory item the adapter binds; because holders are recycled, the nested
     * list is rebuilt on every call.
     */
    fun bindView(photo: Photo) {

        this.photo = photo

        // Image Loading

        val recyclerView: RecyclerView = view.findViewById(R.id.storyRecyclerView)
        val photos = photo.completeStory() as ArrayList<Photo>
        // A fresh adapter per bind means the nested list always shows this photo's story and never
        // the previous item's.
        val adapter = StoryAdapter(photos, adapterCallback)
        recyclerView.adapter = adapter
        // HORIZONTAL with reverseLayout false lays the story photos out left to right in list
        // order.
        recyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        // Tells RecyclerView that changes to the nested adapter's contents will not change the
        // list's own size, so it can skip relayout of the parent.
        recyclerView.setHasFixedSize(true)

        // Tags

        val tagContainerLayout = view.findViewById<TagContainerLayout>(R.id.hashtag_tag_view_story)

        PhotoViewModel.configurePostTags(photo, tagContainerLayout, adapterCallback)

        // Author Image

        val authorImageView = view.findViewById<CircleImageView>(R.id.hashtag_item_author_img)

        PhotoViewModel.configureAuthorPhoto(photo, authorImageView, itemView.context)

        // Translate button

        val translateButton = view.findViewById<Button>(R.id.hashtag_item_translate)

        PhotoViewModel.configureTranslate(photo, translateButton, adapterCallback)

        // Add button

        val addButton = view.findViewById<ImageButton>(R.id.btn_add)

        PhotoViewModel.configureAddPhoto(photo, addButton, adapterCallback)

        // Storyline

        val storylineTextView =
            view.findViewById<TextView>(R.id.hashtag_item_storyline)

        PhotoViewModel.configureStoryline(photo, storylineTextView, itemView.context)

        // Hashtags

        val hashTagTextView = view.findViewById<TextView>(R.id.hashtag_item_hashtag)

        // Returns the hashtag text that was built for this view; keep this call before
        // configureTargetHashtags, which needs that value.
        val hashtagCharSequence = PhotoViewModel.configureDisplayHashtags(
            hashTagTextView,
            photo,
            itemView.context
        )
        PhotoViewModel.configureTargetHashtags(
            photo,
            hashTagTextView,
            hashtagCharSequence,
            adapterCallback
        )

        // Time

        val timeTextView =
            view.findViewById<TextView>(R.id.hashtag_item_time)

        PhotoViewModel.configureTime(photo, timeTextView)

        // Author name

        val authorTextView =
            view.findViewById<TextView>(R.id.hashtag_item_author_name)

        PhotoViewModel.configureTopAuthorName(photo, authorTextView, itemView.context)

        // Edit and delete
        val editButton = view.findViewById<Button>(R.id.draft_edit_button)
        val deleteButton = view.findViewById<Button>(R.id.draft_delete_button)
        // The callback carries the edit and delete actions for this photo back to the host.
        PhotoViewModel.configureDraftControls(photo, editButton, deleteButton, adapterCallback)
    }
}
