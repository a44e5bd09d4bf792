/*
 * Binds one single-image feed post to its row. bindView stores the Photo, then looks up each child
 * widget by id. Each widget is handed to a matching PhotoViewModel configure method, together with
 * the photo, the context and the callback given at construction. The holder keeps no display logic
 * of its own, and user actions leave the row only through that callback. The one order the code
 * needs is that hashtag display runs before target-hashtag setup, because the list the first call
 * returns is the input of the second.
 */
package com.sybevex.android.ui.feed.viewer

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.lujun.androidtagview.TagContainerLayout

import com.sybevex.android.R
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.extra.view.ClearFocusEditText
import com.sybevex.android.extra.view.SquaredImageView
import com.sybevex.android.ui.photo.PhotoViewModel

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The callback goes to every configure call that takes one, so all actions from this row go out
 * through a single object.
 */
class PostSingleHolder (v: View, private val adapterCallback: FeedRecyclerAdapterCallback) : RecyclerView.ViewHolder(v) {

    private lateinit var photo: Photo
    /**
     * Holds the same root view that is passed to the superclass, so it is the same object as
     * itemView. Widget lookups go through it, while the context is read from itemView.
     */
    private var view: View

    init {
        view = v
    }

    /**
     * RecyclerView calls this on every bind, including when it reuses this holder for another
     * position. Every widget is therefore configured again from the given photo, and the lookups
     * repeat each time because nothing is cached between binds.
     */
    fun bindView(photo: Photo) {
        this.photo = photo

        val videoView = view.findViewById<ImageButton>(R.id.hashtag_item_play)
        val imageView = view.findViewById<SquaredImageView>(R.id.hashtag_item_img_single_post)
        val textView = view.findViewById<TextView>(R.id.text_post_text_view_single)
        // The play button, the square image and the text view are passed in one call, so a single
        // method sets up the post's main content for this photo.
        PhotoViewModel.configureSinglePostImageContent(photo, videoView,
            imageView, textView, itemView.context, adapterCallback)

        val tagView = view.findViewById<TagContainerLayout>(R.id.hashtag_tag_view)
        PhotoViewModel.configurePostTags(photo, tagView, adapterCallback)

        val progressBar = view.findViewById<ProgressBar>(R.id.comment_progress)
        val editText = view.findViewById<ClearFocusEditText>(R.id.comment_field)
        val sendButton = view.findViewById<Button>(R.id.btn_send_comment)
        val likeImageView = view.findViewById<ImageView>(R.id.btn_like)
        val downloadButton = view.findViewById<ImageView>(R.id.btn_download)
        val moreOptionsButton = view.findViewById<ImageView>(R.id.btn_more)
        // Named arguments tie each widget to its role. Several of these parameters share the
        // ImageView type, so a swapped positional order would still compile.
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

        val seenImageButton = view.findViewById<ImageButton>(R.id.seenButtonSingle)
        val seenProgressBar = view.findViewById<ProgressBar>(R.id.progressBarSingle)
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

        val caption = view.findViewById<TextView>(R.id.hashtag_item_caption_story)
        PhotoViewModel.configureCaption(photo, caption)

        val hashtag = view.findViewById<TextView>(R.id.hashtag_item_hashtag)
        // The returned list is the input of the next call, so this line has to stay before
        // configureTargetHashtags.
        val hashtagsList = PhotoViewModel.configureDisplayHashtags(hashtag, photo, itemView.context)

        val hashtag2 = view.findViewById<TextView>(R.id.hashtag_item_hashtag)
        // Looks up the same hashtag_item_hashtag view again and wires it with the list built by
        // the display step.
        PhotoViewModel.configureTargetHashtags(photo, hashtag2, hashtagsList, adapterCallback)

        val time = view.findViewById<TextView>(R.id.hashtag_item_time)
        PhotoViewModel.configureTime(photo, time)

        val authorName = view.findViewById<TextView>(R.id.hashtag_item_author_name)
        // The author name is set twice: at the top of the row here, and at the bottom through
        // hashtag_item_poster_story below.
        PhotoViewModel.configureTopAuthorName(photo, authorName, itemView.context)

        val posterStory = view.findViewById<TextView>(R.id.hashtag_item_poster_story)
        PhotoViewModel.configureBottomAuthorName(photo, posterStory, itemView.context)
    }
}
