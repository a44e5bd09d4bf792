/*
 * Binds a story post to its row, showing its photos in a nested horizontal list. bindView first
 * gives that list a fresh StoryAdapter built over photo.completeStory(). It then sets up the rest
 * of the row through PhotoViewModel, one call per widget, in the same way as the single-post row.
 * The shared adapter callback is passed to the nested adapter as well, so story items and the
 * outer row report actions through the same object. Hashtag display must run before target-hashtag
 * setup, because its return value feeds that call.
 */
package com.sybevex.android.ui.feed.viewer

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.lujun.androidtagview.TagContainerLayout

import com.sybevex.android.R
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.extra.view.ClearFocusEditText
import com.sybevex.android.ui.photo.PhotoViewModel

import de.hdodenhof.circleimageview.CircleImageView

class PostStoryHolder (v: View, private val adapterCallback: FeedRecyclerAdapterCallback) : RecyclerView.ViewHolder(v) {

    private lateinit var photo: Photo
    var view: View

    init {
        view = v
    }

    fun bindView(photo: Photo) {
        this.photo = photo

        val recyclerView = view.findViewById<RecyclerView>(R.id.storyRecyclerView)
        // The cast only works if completeStory returns an ArrayList at runtime; any other List
        // type throws ClassCastException here. The resulting list backs the adapter, so its size
        // is the number of story items shown.
        val photos = photo.completeStory() as ArrayList<Photo>
        // A new adapter is built on every bind. A reused holder therefore shows only the current
        // post's story photos, not those of the post it held before.
        val adapter = StoryAdapter(photos, adapterCallback = adapterCallback)
        recyclerView.adapter = adapter
        // A horizontal, non-reversed layout places the story photos side by side. setHasFixedSize
        // lets RecyclerView skip measuring itself again when items change. Both settings are
        // applied again on each bind.
        view.findViewById<RecyclerView>(R.id.storyRecyclerView).layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.storyRecyclerView).setHasFixedSize(true)

        // Story rows use their own tag container id, and further down their own seen button and
        // progress bar ids, unlike the single-post layout.
        val tagView = view.findViewById<TagContainerLayout>(R.id.hashtag_tag_view_story)
        PhotoViewModel.configurePostTags(photo, tagView, adapterCallback)

        val progressBar = view.findViewById<ProgressBar>(R.id.comment_progress)
        val editText = view.findViewById<ClearFocusEditText>(R.id.comment_field)
        val sendButton = view.findViewById<Button>(R.id.btn_send_comment)
        val likeImageView = view.findViewById<ImageView>(R.id.btn_like)
        val downloadButton = view.findViewById<ImageView>(R.id.btn_download)
        val moreOptionsButton = view.findViewById<ImageView>(R.id.btn_more)
        PhotoViewModel.configureComments(photo = photo,
            progressView = progressBar,
            commentField = editText,
            sendBtn = sendButton,
            likeBtn = likeImageView,
            downloadBtn = downloadButton,
            moreBtn = moreOptionsButton,
            context = itemView.context,
            adapterCallback = adapterCallback)

        val circleImageView = view.findViewById<CircleImageView>(R.id.hashtag_item_author_img)
        PhotoViewModel.configureAuthorPhoto(photo, circleImageView, itemView.context)

        val commentsHolder = view.findViewById<LinearLayout>(R.id.hashtag_item_comments_holder)
        PhotoViewModel.configureDisplayComments(itemView.context, commentsHolder, photo)

        val likesTextView = view.findViewById<TextView>(R.id.like_text)
        PhotoViewModel.configureDisplayLikes(itemView.context, likesTextView, photo)

        val imageView1 = view.findViewById<ImageView>(R.id.btn_like)
        val imageView2 = view.findViewById<ImageView>(R.id.btn_like)
        PhotoViewModel.configureLikes(photo, imageView1, imageView2, itemView.context, adapterCallback)

        // The seen control is given both its button and its progress bar, so one call handles both
        // views for this photo.
        val seenImageButton = view.findViewById<ImageButton>(R.id.seenButtonStory)
        val seenProgressBar = view.findViewById<ProgressBar>(R.id.progressBarStory)
        PhotoViewModel.configureSeen(seenImageButton, seenProgressBar, photo, itemView.context, adapterCallback)

        val translateButton = view.findViewById<Button>(R.id.hashtag_item_translate)
        PhotoViewModel.configureTranslate(photo, translateButton, adapterCallback)

        val toolbarMoreButton = view.findViewById<ImageButton>(R.id.btn_add)
        PhotoViewModel.configureAddPhoto(photo, toolbarMoreButton, adapterCallback)

        val moreImageView = view.findViewById<ImageView>(R.id.btn_more)
        PhotoViewModel.configureMoreOptions(photo, moreImageView, adapterCallback)

        val downloadImageView = view.findViewById<ImageView>(R.id.btn_download)
        PhotoViewModel.configureExportMedia(photo, downloadImageView, adapterCallback)

        val storyline = view.findViewById<TextView>(R.id.hashtag_item_storyline)
        PhotoViewModel.configureStoryline(photo, storyline, itemView.context)

        val hashtag = view.findViewById<TextView>(R.id.hashtag_item_hashtag)
        // The returned list is consumed by configureTargetHashtags two lines below, so these two
        // calls must keep their order.
        val hashtagsList = PhotoViewModel.configureDisplayHashtags(hashtag, photo, itemView.context)

        val hashtag2 = view.findViewById<TextView>(R.id.hashtag_item_hashtag)
        PhotoViewModel.configureTargetHashtags(photo, hashtag2, hashtagsList, adapterCallback)

        val time = view.findViewById<TextView>(R.id.hashtag_item_time)
        PhotoViewModel.configureTime(photo, time)

        val authorName = view.findViewById<TextView>(R.id.hashtag_item_author_name)
        PhotoViewModel.configureTopAuthorName(photo, authorName, itemView.context)

    }
}
