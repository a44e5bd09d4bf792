/*
 * Binds one draft Photo into a single-image feed row. bindView finds each child view by ID on
 * every call and hands it, with the photo and usually the shared adapter callback, to a
 * PhotoViewModel configure helper. Between binds the holder keeps only the root view and the last
 * bound photo. The hashtag step takes two calls in a fixed order, because the sequence built by
 * the first is the input of the second. The row ends with edit and delete buttons wired through
 * configureDraftControls.
 */
package com.sybevex.android.ui.feed.viewer

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.lujun.androidtagview.TagContainerLayout

import com.sybevex.android.R
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.extra.view.SquaredImageView
import com.sybevex.android.ui.photo.PhotoViewModel

import de.hdodenhof.circleimageview.CircleImageView

class DraftSingleHolder (v: View, private var adapterCallback: FeedRecyclerAdapterCallback) :
    RecyclerView.ViewHolder(v) {
    private var view: View = v
    private var photo: Photo? = null

    /**
     * Called from FeedRecyclerAdapter.onBindViewHolder for DraftSingle items. Holders are reused
     * for other items, so each view is configured again here from the new photo, and none of the
     * earlier state is relied on.
     */
    fun bindView(photo: Photo) {

        this.photo = photo

        // Image Loading

        val playButton = view.findViewById<ImageButton>(R.id.hashtag_item_play_draft)
        val imageView = view.findViewById<SquaredImageView>(R.id.hashtag_item_img_draft)
        val textView = view.findViewById<TextView>(R.id.text_post_text_view_draft)

        // itemView is the same view as v, so its context is the one the row was inflated with.
        PhotoViewModel.configureSinglePostImageContent(
            photo,
            playButton,
            imageView,
            textView,
            itemView.context,
            adapterCallback
        )

        // Tags

        val tagContainerLayout = view.findViewById<TagContainerLayout>(R.id.hashtag_tag_view_draft)

        // Tag taps and the later buttons reach the host only through adapterCallback, which the
        // adapter gives to every holder it creates.
        PhotoViewModel.configurePostTags(photo, tagContainerLayout, adapterCallback)

        // Author Image

        val authorImageView = view.findViewById<CircleImageView>(R.id.hashtag_item_author_img_draft)

        PhotoViewModel.configureAuthorPhoto(photo, authorImageView, itemView.context)

        // Translate button

        val translateButton = view.findViewById<Button>(R.id.hashtag_item_translate_draft)

        PhotoViewModel.configureTranslate(photo, translateButton, adapterCallback)

        // Add button

        val addButton = view.findViewById<ImageButton>(R.id.btn_add_draft)

        PhotoViewModel.configureAddPhoto(photo, addButton, adapterCallback)

        // Storyline

        val storylineTextView =
            view.findViewById<TextView>(R.id.hashtag_item_storyline_draft)

        PhotoViewModel.configureStoryline(photo, storylineTextView, itemView.context)

        // Caption

        val captionTextView =
            view.findViewById<TextView>(R.id.hashtag_item_caption_story_draft)

        PhotoViewModel.configureCaption(photo, captionTextView)

        // Hashtags

        val hashTagTextView = view.findViewById<TextView>(R.id.hashtag_item_hashtag_draft)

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
            view.findViewById<TextView>(R.id.hashtag_item_time_draft)

        PhotoViewModel.configureTime(photo, timeTextView)

        // Author name

        val authorTextView =
            view.findViewById<TextView>(R.id.hashtag_item_author_name_draft)

        // The author name is set twice, at the top here and in the poster story line below, each
        // through its own helper.
        PhotoViewModel.configureTopAuthorName(photo, authorTextView, itemView.context)

        // Poster story

        val posterStoryTextView =
            view.findViewById<TextView>(R.id.hashtag_item_poster_story_draft)

        PhotoViewModel.configureBottomAuthorName(photo, posterStoryTextView, itemView.context)

        // Edit and delete
        val editButton = view.findViewById<Button>(R.id.draft_edit_button)
        val deleteButton = view.findViewById<Button>(R.id.draft_delete_button)
        // Both draft buttons go to one helper together with the callback, whose interface declares
        // editDraftPhoto and deleteDraftPhoto.
        PhotoViewModel.configureDraftControls(photo, editButton, deleteButton, adapterCallback)
    }
}
