/*
 * Binds one Photo into a story-sized RecyclerView row and forwards taps on the row and on its play
 * button to FeedRecyclerAdapterCallback. Each bindView call refills a reused item view: it either
 * shows the text-post overlay or loads the image, then sets the poster name and the translated
 * caption. It then passes both labels to PhotoViewModel for further setup, and finally sizes the
 * play button, image and bottom gradient to the story width.
 */
package com.sybevex.android.ui.feed.viewer

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.parse.ParseUser
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.extra.GoogleTranslateController
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.extra.view.SquaredImageView
import com.sybevex.android.network.GetImage
import com.sybevex.android.ui.photo.PhotoViewModel

class StoryPhotoHolder(v: View,
                  private val adapterCallback: FeedRecyclerAdapterCallback

) : RecyclerView.ViewHolder(v) {
    private var view: View = v
    /**
     * Holds the photo from the latest bindView; being lateinit, reading it before the first bind
     * throws.
     */
    private lateinit var photo: Photo

    fun bindView(photo: Photo) {
        this.photo = photo
        view.setOnClickListener {
            adapterCallback.didSelectPhoto(photo)
        }
        // The play button is shown only when the photo has a video file; GONE also removes it from
        // layout.
        view.findViewById<ImageButton>(R.id.hashtag_item_play).visibility = if (photo.videoFile() != null) View.VISIBLE else View.GONE
        view.findViewById<ImageButton>(R.id.hashtag_item_play).setOnClickListener {
            adapterCallback.didClickPlay(photo)
        }

        // Reset first because rows are recycled, so a row that earlier showed a text post does not
        // keep its overlay.
        view.findViewById<TextView>(R.id.text_post_text_view_story).visibility = View.INVISIBLE
        if (photo.isTextPost()){
            view.findViewById<TextView>(R.id.text_post_text_view_story).visibility = View.VISIBLE
            // The stored colour is prefixed with # before parsing, so a value like FF0000 becomes
            // #FF0000; Color.parseColor throws on malformed input.
            view.findViewById<TextView>(R.id.text_post_text_view_story).setBackgroundColor(Color.parseColor("#" + photo.getTextPostColor()))
            // The size string is parsed to a float, so "24" gives 24f, which the textSize setter
            // treats as sp.
            view.findViewById<TextView>(R.id.text_post_text_view_story).textSize = java.lang.Float.valueOf(photo.getTextPostSize())
            view.findViewById<TextView>(R.id.text_post_text_view_story).text = photo.getTextPostString()
            // The visible text ends up as the GoogleTranslateController result for the post
            // string, replacing what the previous line set.
            view.findViewById<TextView>(R.id.text_post_text_view_story).text = GoogleTranslateController.cachedTranslationCurrentTranslationLanguageCode(photo.getTextPostString())
        } else {
            GetImage.setImage(itemView.context,
                photo.imageFile(),
                view.findViewById<SquaredImageView>(R.id.hashtag_item_img_story))
        }

        var name: String? = ""
        if (photo.createdBy() != null && photo.createdBy().getString("firstName") != null) {
            name = photo.createdBy().getString("firstName")
            // The signed-in user sees the localized "you" string instead of their own first name.
            if (ParseUser.getCurrentUser().objectId == photo.createdBy().objectId) {
                name = SybevexActivity.s(itemView.context, R.string.you)
            } else {
                name = name!!
            }
            view.findViewById<TextView>(R.id.hashtag_item_poster_story).text = name
        } else {
            // Cleared explicitly so a recycled row does not keep an earlier poster's name.
            view.findViewById<TextView>(R.id.hashtag_item_poster_story).text = ""
        }

        /**
         * Load Photo Text
         */
        val photoText = if (photo.comment() != null) photo.comment() else ""
        view.findViewById<TextView>(R.id.hashtag_item_caption_story).text = GoogleTranslateController.cachedTranslationCurrentTranslationLanguageCode(photoText)
        // Runs after the caption and poster texts are set, so PhotoViewModel works on the
        // translated caption and the resolved name.
        PhotoViewModel.configureCaption(photo, view.findViewById<TextView>(R.id.hashtag_item_caption_story))
        PhotoViewModel.configureBottomAuthorName(photo, view.findViewById<TextView>(R.id.hashtag_item_poster_story), itemView.context)

        /**
         * Configure Layout
         */
        val storyWidthDimension = SybevexActivity.calculateStoryPhotoWidth(itemView.context)
        // The play button takes the same width-by-width square as the image.
        view.findViewById<ImageButton>(R.id.hashtag_item_play).layoutParams = RelativeLayout.LayoutParams(storyWidthDimension, storyWidthDimension)
        val layoutParams = RelativeLayout.LayoutParams(storyWidthDimension, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The gradient spans the story width, wraps its content height and is pinned to the bottom
        // of the parent.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        view.findViewById<LinearLayout>(R.id.hashtag_item_gradient_story).layoutParams = layoutParams

        view.findViewById<SquaredImageView>(R.id.hashtag_item_img_story).layoutParams = RelativeLayout.LayoutParams(storyWidthDimension, storyWidthDimension)
    }
}
