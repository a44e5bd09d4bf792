/*
 * Binds one Photo to the views of a feed row: text, visibility, images and click listeners, with
 * most user actions forwarded to a FeedRecyclerAdapterCallback. Views are reused across rows, so
 * asynchronous work stamps the view's tag with the photo and later applies its result only if the
 * tag still matches. Backend calls need the context to be a SybevexActivity, and their callbacks
 * hop back with runOnUiThread before touching views. The save and like helpers build Bolts tasks:
 * saving chains per-file downloads and ends in a toast on the UI thread, and liking appends an
 * activity record, saves and then pushes.
 */
package com.sybevex.android.ui.photo

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import bolts.Continuation
import bolts.Task

import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView

import com.parse.GetDataCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.sybevex.android.Sybevex
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.extra.Collection
import com.sybevex.android.extra.GoogleTranslateController
import com.sybevex.android.extra.ImageHandling
import com.sybevex.android.extra.ImgUtils
import com.sybevex.android.extra.model.Activities
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.extra.model.SybevexUser
import com.sybevex.android.extra.view.ClearFocusEditText
import com.sybevex.android.extra.view.CommentView
import com.sybevex.android.extra.view.SquaredImageView
import com.sybevex.android.network.GetImage
import com.sybevex.android.network.Push
import com.sybevex.android.network.jsonapi.backend.BackendComments
import com.sybevex.android.network.jsonapi.backend.BackendPostSeen
import com.sybevex.android.network.jsonapi.backend.CallbackArray
import com.sybevex.android.network.jsonapi.backend.CallbackObject
import com.sybevex.android.network.jsonapi.models.feed.Comment
import com.sybevex.android.network.jsonapi.models.feed.DataPostSeenUser
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapterCallback

import de.hdodenhof.circleimageview.CircleImageView

import io.noties.markwon.Markwon

import java.util.ArrayList

import kotlin.jvm.JvmStatic

object PhotoViewModel {

  /**
   * The button shows only when the current user may use the seen-by feature. A tap shows the
   * spinner and fetches who has seen the post, then hides the spinner on the UI thread and either
   * hands the list to the callback or shows a generic error toast.
   */
  @JvmStatic
  fun configureSeen(seenButton: ImageButton,
                    progressView: ProgressBar,
                    photo: Photo,
                    context: Context,
                    adapterCallback: FeedRecyclerAdapterCallback) {

    progressView.visibility = View.INVISIBLE
    seenButton.visibility = if (SybevexUser.canUseSeenBy()) View.VISIBLE else View.INVISIBLE
    seenButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        progressView.visibility = View.VISIBLE
        // Only a SybevexActivity can build the backend client, so for any other context, or a
        // photo without an objectId, the tap shows the spinner and makes no request.
        val activity = if (context is SybevexActivity) context as SybevexActivity else null
        if (activity != null) {
          val objectId = photo.objectId
          if (objectId != null) {
            BackendPostSeen(activity).getPostSeen(objectId, object: CallbackArray<DataPostSeenUser> {

              override fun onSuccess(objects: ArrayList<DataPostSeenUser>) {
                activity.runOnUiThread { 
                  progressView.visibility = View.INVISIBLE
                  adapterCallback.showPostSeen(objectId, objects)
                }
              }

              override fun onFailure() {
                activity.runOnUiThread { 
                  progressView.visibility = View.INVISIBLE
                  Toast.makeText(context, activity.resources.getString(R.string.login_general_error), Toast.LENGTH_SHORT).show()
                }
              }

            })
          }
        }
      }
    })
  }

  /**
   * Draft rows get edit and delete buttons, and both only pass the photo to the callback, which
   * owns the actual edit or delete.
   */
  @JvmStatic
  fun configureDraftControls(photo: Photo, 
                             draftEditButton: Button, 
                             draftDeleteButton: Button,
                             adapterCallback: FeedRecyclerAdapterCallback) {
    draftEditButton.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View) {
        adapterCallback.editDraftPhoto(photo)
      }
    })

    draftDeleteButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        adapterCallback.deleteDraftPhoto(photo)
      }
    })
  }

  /**
   * The top name uses a spannable buffer and the bottom name a normal one. Apart from that, both
   * go through configureAuthorName.
   */
  @JvmStatic
  fun configureTopAuthorName(photo: Photo, authorTextView: TextView, context: Context) {
    configureAuthorName(photo, authorTextView, context, TextView.BufferType.SPANNABLE)
  }

  @JvmStatic
  fun configureBottomAuthorName(photo: Photo, bottomAuthorTextView: TextView, context: Context) {
    configureAuthorName(photo, bottomAuthorTextView, context, TextView.BufferType.NORMAL)
  }

  /**
   * The author's name, or "you" for the current user's posts. A user that is not loaded yet is
   * loaded in the background, and the name is applied on the UI thread only if the view still
   * shows this photo.
   */
  private fun configureAuthorName(photo: Photo, textView: TextView, context: Context, type: TextView.BufferType) {
    // A photo with no createdBy user leaves the text view and its tag untouched.
    val createdBy = photo.getParseUser("createdBy")
    if (createdBy != null) {
      val currentUser = ParseUser.getCurrentUser()
      val sameUser = currentUser.objectId == createdBy.objectId
      // The tag is set before any branch so that a fetch started by an earlier bind can see the
      // view now belongs to another photo.
      textView.tag = photo
      if (sameUser) {
        textView.setText(SybevexActivity.s(context, R.string.you), type)
      } else if (createdBy.isDataAvailable) {
        textView.setText(createdBy.getString("name"), type)
      } else {
        // The old name is blanked while the user loads, so a recycled row never shows the previous
        // author.
        textView.text = ""
        createdBy.fetchIfNeededInBackground<ParseUser>().onSuccess(object : Continuation<ParseUser, Void?> {
          override fun then(task: Task<ParseUser>): Void? {
            // The fetch may finish after the view was rebound; comparing the tag with this photo
            // drops stale names.
            if (textView.tag == photo) {
              textView.setText(task.result.getString("name"), type)
            }
            return null
          }
        }, Task.UI_THREAD_EXECUTOR)
      }
    }
  }

  /**
   * Whatever photo.time() returns is shown as a spannable.
   */
  @JvmStatic
  fun configureTime(photo: Photo, timeTextView: TextView) {
    timeTextView.setText(photo.time(), TextView.BufferType.SPANNABLE)
  }

  /**
   * The hashtag names come from the caller, such as the list returned by configureDisplayHashtags,
   * and a tap hands them with the photo to the callback.
   */
  @JvmStatic
  fun configureTargetHashtags(photo: Photo, targetTextView: TextView, hashtagNames: List<String>, adapterCallback: FeedRecyclerAdapterCallback) {
    targetTextView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        adapterCallback.didSelectHashtag(hashtagNames, photo)
      }
    })
  }

  /**
   * The caption is looked up through the translation cache for the current translation language.
   * How an untranslated caption is shown depends on that cache.
   */
  @JvmStatic
  fun configureCaption(photo: Photo, captionTextView: TextView) {
    val commentStr = GoogleTranslateController.cachedTranslationCurrentTranslationLanguageCode(photo.comment())
    captionTextView.setText(commentStr, TextView.BufferType.SPANNABLE)
  }

  /**
   * Null or empty storylines clear and hide the view, and anything else is translated through the
   * cache first, then rendered as Markdown or shown as plain text.
   */
  @JvmStatic
  fun configureStoryline(photo: Photo, storylineTextView: TextView, context: Context) {
    if (photo.getStoryline() != null && photo.getStoryline().length > 0) {
      val storylineText = GoogleTranslateController.cachedTranslationCurrentTranslationLanguageCode(photo.getStoryline())

      if (photo.isStorylineMarkdown) {
        // A new Markwon instance is created on every bind and renders straight into the text view.
        val markdown = Markwon.create(context)
        markdown.setMarkdown(storylineTextView, storylineText)

        storylineTextView.visibility = View.VISIBLE
      } else {
        storylineTextView.text = storylineText
        storylineTextView.visibility = View.VISIBLE
      }
    } else {
      storylineTextView.text = null
      storylineTextView.visibility = View.GONE
    }
  }

  /**
   * Download and more-options taps only forward the photo. Whether export is permitted is checked
   * in savePhoto, not here.
   */
  @JvmStatic
  fun configureExportMedia(photo: Photo, downloadBtn: ImageView, adapterCallback: FeedRecyclerAdapterCallback) {
    downloadBtn.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        adapterCallback.didSelectDownload(photo)
      }
    })
  }

  @JvmStatic
  fun configureMoreOptions(photo: Photo, moreBtn: ImageView, adapterCallback: FeedRecyclerAdapterCallback) {
    moreBtn.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        adapterCallback.didSelectMore(photo)
      }
    })
  }

  /**
   * The add button is shown only for photos outside a story whose posting rule admits the current
   * user. INVISIBLE keeps its space in the layout.
   */
  @JvmStatic
  fun configureAddPhoto(photo: Photo, addBtn: ImageButton, adapterCallback: FeedRecyclerAdapterCallback) {
    addBtn.visibility =
      if (!photo.isInStory && photo.isPostAllowed(ParseUser.getCurrentUser()))
        View.VISIBLE
        else View.INVISIBLE

    addBtn.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        adapterCallback.didSelectAddPhoto(photo)
      }
    })
  }

  /**
   * The translate button appears only for users allowed to use translation. The tap leaves the
   * translation work to the callback.
   */
  @JvmStatic
  fun configureTranslate(photo: Photo, translateBtn: Button, adapterCallback: FeedRecyclerAdapterCallback) {
    translateBtn.visibility = if (SybevexUser.canUseGoogleTranslate()) View.VISIBLE else View.INVISIBLE
    translateBtn.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        adapterCallback.didSelectTranslatePhoto(photo)
      }
    })
  }

  /**
   * The heart is drawn from the current like state at bind time, and a tap fills it at once,
   * before the callback records the like. The tap never empties it again.
   */
  @JvmStatic
  fun configureLikes(photo: Photo, likeBtn: ImageView, likeImageView: ImageView, context: Context, adapterCallback: FeedRecyclerAdapterCallback) {
    setLikeImage(photo, likeImageView, context)

    likeBtn.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        setImageViewLiked(likeImageView)
        adapterCallback.didSelectLike(photo)
      }
    })
  }

  /**
   * With no logged-in user, or a photo this user hasn't liked, the empty heart is shown, tinted
   * with the text color.
   */
  @JvmStatic
  fun setLikeImage(photo: Photo, likeImageView: ImageView, context: Context) {
    val currentUser = ParseUser.getCurrentUser()
    if (currentUser != null && photo.isLiked(currentUser)) {
      setImageViewLiked(likeImageView)
    } else {
      likeImageView.setImageResource(R.drawable.empty_heart)
      // SRC_ATOP paints the tint over the heart's opaque pixels only, so the outline takes the
      // text color.
      ImageViewCompat.setImageTintMode(likeImageView, PorterDuff.Mode.SRC_ATOP)
      ImageViewCompat.setImageTintList(likeImageView, ColorStateList.valueOf(context.resources.getColor(R.color.text)))
    }
  }

  private fun setImageViewLiked(likeImageView: ImageView) {
    likeImageView.setImageResource(R.drawable.full_heart)
    // The tint is cleared because the empty-heart branch sets one, and a reused view would
    // otherwise draw the full heart in the text color.
    ImageViewCompat.setImageTintList(likeImageView, null)
  }

  /**
   * The author image is looked up in order: the app-wide author cache by user id, then the bitmap
   * kept on the photo, and only then a placeholder plus a background download.
   */
  @JvmStatic
  fun configureAuthorPhoto(photo: Photo, authorImg: CircleImageView, context: Context) {
    val user = photo.createdBy()
    val userId = user.objectId
    // Tagging the view with the photo lets the download callback skip the view if the row has been
    // rebound meanwhile.
    authorImg.tag = photo
    var bitmap: Bitmap? = Sybevex.authorPhotoCache.get(userId)
    if (bitmap != null) {
      authorImg.setImageBitmap(bitmap)
    } else {
      bitmap = photo.authorBitmap
      if (bitmap != null) {
        authorImg.setImageBitmap(bitmap)
      } else {
        authorImg.setImageDrawable(context.resources.getDrawable(R.drawable.ic_account_circle_black_36dp))
        photo.getAuthorImage(object : GetDataCallback {
          override fun done(res: ByteArray?, e: ParseException?) {
            if (res != null) {
              val bitmap = ImgUtils.bytesToBitmap(res)
              // Previous cache entry for this author, if any
              val previous = if (bitmap != null) {
                // The bitmap is kept on the photo and in the shared cache, so later binds of this
                // photo or any post by this author skip the download.
                photo.authorBitmap = bitmap
                if (authorImg.tag == photo) authorImg.setImageBitmap(bitmap)
                Sybevex.authorPhotoCache.put(userId, bitmap)
              } else null
              if (previous != null) {
                return
              }
            }
            // The exception is printed only on paths that didn't return. Neither the placeholder
            // nor the cache changes on failure.
            if (e != null) {
              e.printStackTrace()
            }
          }
        })
      }
    }
  }

  /**
   * Recycled rows are reset first: the image is cleared and the text overlay hidden. A text post
   * then shows a colored text block, and any other post loads its image file into the squared
   * view.
   */
  @JvmStatic
  fun configureSinglePostImageContent(
    photo: Photo,
    playVideoBtn: ImageButton,
    imageView: SquaredImageView,
    textPostView: TextView,
    context: Context,
    adapterCallback: FeedRecyclerAdapterCallback) {

    imageView.setImageDrawable(null)
    textPostView.visibility = View.INVISIBLE
    val isTextPost = photo.isTextPost()
    if (isTextPost) {
      textPostView.visibility = View.VISIBLE
      // The stored color has no leading hash, so one is prepended: "FF5722" becomes "#FF5722" for
      // Color.parseColor.
      textPostView.setBackgroundColor(Color.parseColor("#" + photo.getTextPostColor()))
      textPostView.textSize = photo.getTextPostSize().toFloat()
      textPostView.text = GoogleTranslateController.cachedTranslationCurrentTranslationLanguageCode(photo.getTextPostString())
    } else {
      GetImage.setImage(context, photo.imageFile(), imageView)
    }

    imageView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        adapterCallback.didSelectPhoto(photo)
      }
    })

    // The play button always gets its listener, and the visibility below decides whether it can be
    // tapped.
    playVideoBtn.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        adapterCallback.didClickPlay(photo)
      }
    })


    // Remove play button if no video
    playVideoBtn.visibility = if (photo.videoFile() == null) View.GONE else View.VISIBLE
  }

  /**
   * Each tag chip shows a tag's name in bold.
   */
  @JvmStatic
  fun configurePostTags(photo: Photo, tagView: TagContainerLayout, adapterCallback: FeedRecyclerAdapterCallback) {
    val tagStrings = Collection.map(photo.getTags()) { it.name } as List<String>

    tagView.setTagTypeface(Typeface.DEFAULT_BOLD)
    tagView.setTags(tagStrings)
    tagView.setOnTagClickListener(object : TagView.OnTagClickListener {
      override fun onTagClick(position: Int, text: String) {
        // Whichever chip is tapped, the ids of all the post's tags are collected, in getTags()
        // order, and passed on together.
        val selectedIds: MutableList<String> = ArrayList()
        for (tag in photo.getTags()) {
          val objectId = tag.objectId
          selectedIds.add(objectId)
        }
        adapterCallback.didSelectTags(selectedIds.toTypedArray())
      }

      override fun onSelectedTagDrag(position: Int, text: String) {}
      override fun onTagLongClick(position: Int, text: String) {}
      override fun onTagCrossClick(position: Int) {}
    })
  }
  
  /**
   * The field is wired differently by platform level. Below Android M it can't take focus, and a
   * tap opens the older comment mode. From M on it sends on the IME send action or the send
   * button, and while focused it swaps the like, download and more buttons for the send button.
   */
  @JvmStatic
  fun configureComments(photo: Photo,
                        progressView: ProgressBar,
                        commentField: ClearFocusEditText,
                        sendBtn: Button,
                        likeBtn: ImageView,
                        downloadBtn: ImageView,
                        moreBtn: ImageView,
                        context: Context,
                        adapterCallback: FeedRecyclerAdapterCallback) {
    // The spinner's drawable gets the accent color. SRC_IN keeps its shape and replaces its color.
    progressView.indeterminateDrawable
      .setColorFilter(ContextCompat.getColor(context, R.color.accent), PorterDuff.Mode.SRC_IN)

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      commentField.isFocusable = false
      commentField.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          adapterCallback.openCommentModeOld(photo)
        }
      })
    } else {
      // Only IME_ACTION_SEND is consumed. Returning false for other actions leaves them to the
      // default handling.
      commentField.setOnEditorActionListener(object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
          if (actionId == EditorInfo.IME_ACTION_SEND) {
            val comment = v.text.toString()
            sendComment(comment, photo, progressView, commentField, sendBtn, context, adapterCallback)
            return true
          }
          return false
        }
      })

      // Users allowed to comment get a focusable field, and the click listener from an earlier
      // bind is removed.
      if (photo.isCommentAllowed(ParseUser.getCurrentUser())) {
        commentField.isFocusable = true
        commentField.isFocusableInTouchMode = true
        commentField.setOnClickListener(null)

        // Gaining focus hides the other action buttons and tells the callback which post is
        // active. Losing focus empties the field, restores the buttons and ends the active state,
        // so any clearFocus also discards unsent text.
        commentField.onFocusChangeListener = object: View.OnFocusChangeListener {
          override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (hasFocus) {
              sendBtn.visibility = View.VISIBLE
              likeBtn.visibility = View.GONE
              downloadBtn.visibility = View.GONE
              moreBtn.visibility = View.GONE
              adapterCallback.didBecomeActiveField(photo.objectId)
            } else {
              commentField.setText("")
              sendBtn.visibility = View.GONE
              likeBtn.visibility = View.VISIBLE
              downloadBtn.visibility = View.VISIBLE
              moreBtn.visibility = View.VISIBLE
              adapterCallback.didEndActiveField(photo.objectId)
            }
          }
        }
      } else {
        // Users not allowed to comment can't focus the field. The focus listener is removed so an
        // earlier bind's button swapping can't fire, and a tap only explains the restriction.
        commentField.isFocusable = false
        commentField.isFocusableInTouchMode = false

        commentField.onFocusChangeListener = null
        commentField.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View) {
            Toast.makeText(context, R.string.hashtag_admin_only_comment, Toast.LENGTH_LONG).show()
          }
        })
      }

      // The send button is wired only in the M-and-later branch, since the older branch has no
      // inline sending.
      sendBtn.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          val comment = commentField.getText().toString()
          sendComment(comment, photo, progressView, commentField, sendBtn, context, adapterCallback)
        }
      })
    }
  }

  /**
   * Sends a comment for the photo. An empty string returns before any view changes. Otherwise the
   * send button is hidden, the field disabled and the spinner shown, then the backend is asked to
   * create the comment.
   */
  private fun sendComment(
      comment: String,
      photo: Photo,
      spinner: ProgressBar,
      commentField: ClearFocusEditText,
      send: Button,
      context: Context,
      callback: FeedRecyclerAdapterCallback) {

    if (comment.length == 0) {
      Task.forResult<Void>(null)
      return
    }

    send.visibility = View.GONE
    commentField.isEnabled = false
    spinner.visibility = View.VISIBLE
    // The result is handled the same way on success and failure: text cleared, field re-enabled
    // and unfocused, spinner hidden. Only success tells the callback, and failure shows a generic
    // error toast.
    val activity = if (context is SybevexActivity) context as SybevexActivity else null
    if (activity != null) {
      val objectId = photo.objectId
      if (objectId != null) {
        BackendComments(activity).createComment(comment, objectId, object: CallbackObject<Comment> {

          override fun onSuccess(res: Comment) {
            activity.runOnUiThread { 
              commentField.setText("")
              commentField.isEnabled = true
              // Clearing focus also runs the focus listener set in configureComments, which
              // restores the like, download and more buttons.
              commentField.clearFocus()
              spinner.visibility = View.GONE
              callback.didMakeComment(objectId)
            }
          }

          override fun onFailure() {
            activity.runOnUiThread {
              commentField.setText("")
              commentField.isEnabled = true
              commentField.clearFocus()
              spinner.visibility = View.GONE
              Toast.makeText(context, activity.resources.getString(R.string.login_general_error), Toast.LENGTH_SHORT).show()
            }
          }

        })
      }
    }
  }

  /**
   * Builds a line like "You, Ann and Bo like this photo" with each name in bold. It hides the line
   * when there are no likes or when any like lacks its fromUser data.
   */
  @JvmStatic
  fun configureDisplayLikes(context: Context, likeText: TextView, photo: Photo) {
    val likes = photo.likes()
    if (likes == null || likes.size == 0) {
      likeText.visibility = View.GONE
      return
    }
    
    // Defense against missing column data
    for (like in likes) {
      if (!like.isDataAvailable("fromUser")) {
        likeText.visibility = View.GONE
        return
      }
    }

    val likers: MutableList<String?> = ArrayList()
    for (like in likes) {
      val fromUser = like.fromUser()
      val uniqueId = fromUser.objectId
      val currentUser = ParseUser.getCurrentUser()
      // The current user is shown as the localized "you" string, and everyone else by the
      // firstName field, which may be null.
      if (uniqueId == currentUser.objectId) {
        likers.add(SybevexActivity.s(context, R.string.you))
      } else {
        likers.add(fromUser["firstName"] as String?)
      }
    }
    // Names are joined with ", " and the last separator is replaced by the localized "and":
    // ["You", "Ann", "Bo"] gives "You, Ann, Bo", then "You, Ann and Bo".
    val likersString = TextUtils.join(", ", likers)
    val spannable = SpannableStringBuilder(likersString)
    val lastIndex = likersString.lastIndexOf(", ")
    if (lastIndex != -1) {
      spannable.replace(lastIndex, lastIndex + 2, " ${context.getString(R.string.like_and)} ")
    }
    var resultString = context.getString(R.string.like_likes)
    // The singular verb string is used only when the sole liker is the current user. A single
    // other person still gets the plural string.
    if (likers.size == 1 && likers[0] == SybevexActivity.s(context, R.string.you)) resultString = context.getString(R.string.like_like)
    for (name in likers) {
      if (name != null) {
        // The bold range is found with indexOf, so a name that repeats, or sits inside an earlier
        // name, bolds the first match each time.
        val nameIndex = spannable
          .toString()
          .indexOf(name)
        if (nameIndex != -1) {
          spannable.setSpan(StyleSpan(Typeface.BOLD), nameIndex, nameIndex + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
      }
    }

    spannable.append(" ")
    .append(resultString)
    .append(" ")
    .append(context.getString(R.string.like_this_photo))

    likeText.text = spannable
    likeText.visibility = View.VISIBLE
  }

  /**
   * Rebuilds the comment list from scratch, with one CommentView per comment. It leaves the holder
   * empty when there are no comments or any comment lacks fromUser data.
   */
  @JvmStatic
  fun configureDisplayComments(
      context: Context,
      commentHolder: ViewGroup,
      photo: Photo) {

    val comments = photo.comments()
    commentHolder.removeAllViews()
    if (comments == null || comments.size == 0) {
      commentHolder.removeAllViewsInLayout()
      return
    }

    // Defense against missing column data
    for (comment in comments) {
      if (!comment.isDataAvailable("fromUser")) {
        commentHolder.removeAllViewsInLayout()
        return
      }
    }

    for (comment in comments) {
      val commentView = CommentView(context)
      val user = comment.fromUser()
      var userStr = user.getString("name")
      val currentUser = ParseUser.getCurrentUser()
      val sameUser = currentUser.objectId == user.objectId
      if (sameUser) {
        userStr = SybevexActivity.s(context, R.string.you)
      }

      // Accent color as #RRGGBB, alpha dropped
      val mainColor = context.resources.getColor(R.color.accent)
      // Formatting the ARGB int as hex and dropping the first two digits removes alpha: 0xFFE91E63
      // gives "FFE91E63", then "E91E63", then "#E91E63".
      val hex = String.format("%X", mainColor)
      val short = hex.substring(2)
      val hexColorString = String.format("#%s", short)

      val str = comment.content()
      val content = GoogleTranslateController.cachedTranslationCurrentTranslationLanguageCode(str)
      if (userStr != null) {
        // Name and content are HTML-escaped before being put into the markup, so characters like
        // "<" in a comment show as text rather than being parsed by Html.fromHtml.
        val safeUser = TextUtils.htmlEncode(userStr)
        val safeContent = content?.let { TextUtils.htmlEncode(it) }
        commentView.setComment(Html.fromHtml("<font color='${hexColorString}'><b>$safeUser</b></font> $safeContent"))
      }
      // A comment whose author has no name still adds its view, but with nothing set on it.
      commentHolder.addView(commentView)
    }

    commentHolder.requestLayout()
  }

  /**
   * Shows the names of hashtags the current user belongs to, followed by a "more" count for the
   * rest. It returns every hashtag name, whether shown or hidden.
   */
  @JvmStatic
  fun configureDisplayHashtags(hashtagText: TextView, photo: Photo, context: Context): List<String> {
    val hashtagsArray = photo.hashtagsArray()
    val hashtagNames: MutableList<String> = ArrayList()
    val hashtagsHiddenNames: MutableList<String> = ArrayList()
    val result: MutableList<String> = ArrayList()
    if (hashtagsArray != null && hashtagsArray.size > 0) {
      for (hashtag in hashtagsArray) {
        // Every name, in the order of hashtagsArray(), which the chooser's index is used on
        result.add(hashtag.name())
        if (hashtag.isMember(ParseUser.getCurrentUser())) {
          hashtagNames.add(hashtag.name())
        } else {
          hashtagsHiddenNames.add(hashtag.name())
        }
      }
    }

    // The shown text always ends with a space before the count. Members ["a", "b"] with 3 hidden
    // give "a, b " plus target_more formatted with 3.
    var finalString = "${TextUtils.join(", ", hashtagNames)} "
    val moreCount = hashtagsHiddenNames.size
    if (moreCount > 0) {
      val targetMore = context.getString(R.string.target_more)
      finalString += String.format(targetMore, moreCount)
    }

    hashtagText.setText(finalString, TextView.BufferType.SPANNABLE)

    return result
  }

  /**
   * Null tasks do nothing. Otherwise the tag claims the view, and the result is shown only if no
   * later call has replaced the tag. No executor is passed to onSuccess here, unlike the
   * UI_THREAD_EXECUTOR in configureAuthorName.
   */
  @JvmStatic
  fun displayText(textView: TextView, tag: Any, task: Task<String>?) {
    if (task != null) {
      textView.tag = tag
      task.onSuccess(object : Continuation<String, Void?> {
        override fun then(task: Task<String>): Void? {
          if (textView.tag == tag) {
            textView.setText(task.result, TextView.BufferType.SPANNABLE)
          }
          return null
        }
      })
    }
  }

  /**
   * A loaded key yields an already-completed task, and an unloaded one fetches the whole object
   * first. A null target gives null, which displayText then ignores.
   */
  @JvmStatic
  fun getStringProperty(target: ParseObject?, key: String): Task<String>? {
    if (target == null) {
      return null
    }
    return if (target.isDataAvailable(key)) {
      Task.forResult(target.getString(key))
    } else target.fetchInBackground<ParseObject>().onSuccess(object : Continuation<ParseObject, String> {
      override fun then(task: Task<ParseObject>): String {
        return task.result.getString(key)
      }
    })
  }

  /**
   * Stops with a toast when the photo may not be exported. Otherwise it waits for every save task
   * and shows one toast on the UI thread, reporting an error if any task failed.
   */
  @JvmStatic
  fun savePhoto(photo: Photo, activity: Activity, all: Boolean) {
    if (!photo.canExport()) {
      Toast.makeText(activity.applicationContext, activity.getString(R.string.export_not_allowed), Toast.LENGTH_SHORT).show()
      return
    }

    Task.whenAll(getPhotosDataTasks(photo, activity, all))
      .continueWith(object : Continuation<Void, Void?> {
        override fun then(task: Task<Void>): Void? {
          if (task.isCompleted) {
            if (task.error == null) {
              Toast.makeText(activity.applicationContext, activity.getString(R.string.dialog_save_photo_saved), Toast.LENGTH_SHORT).show()
            } else {
              Toast.makeText(activity.applicationContext, activity.getString(R.string.dialog_save_photo_saved_error), Toast.LENGTH_SHORT).show()
            }
          }
          return null
        }
      }, Task.UI_THREAD_EXECUTOR)
  }

  /**
   * With all set, every photo of the photo's complete story is saved, and otherwise only the given
   * photo.
   */
  private fun getPhotosDataTasks(source: Photo, activity: Activity, all: Boolean): List<Task<Uri?>> {
    val tasks: MutableList<Task<Uri?>> = ArrayList()
    if (all) {
      for (photo in source.completeStory()) {
        tasks.add(getPhotoSaveTask(photo, activity))
      }
    } else {
      tasks.add(getPhotoSaveTask(source, activity))
    }
    return tasks
  }

  /**
   * A video file is saved in preference to the original image. A photo with neither gives a task
   * completed with null, which whenAll counts as success.
   */
  private fun getPhotoSaveTask(photo: Photo, activity: Activity): Task<Uri?> {
    val task: Task<Uri?> = if (photo.videoFile() != null) {
      photo
        .videoFile()
        .dataInBackground
        .onSuccess(object : Continuation<ByteArray, Uri?> {
          override fun then(task: Task<ByteArray>): Uri? {
            return ImgUtils.insertVideo(activity, task.result)
          }
        })
    } else if (photo.originalFile() != null) {
      photo
        .originalFile()
        .dataInBackground
        .onSuccess(object : Continuation<ByteArray, Uri?> {
          override fun then(task: Task<ByteArray>): Uri? {
            // The original file's bytes are decoded to a bitmap before insertImage stores them.
            val bm = ImageHandling.bytesToBitmap(task.result)
            return ImgUtils.insertImage(activity, bm)
          }
        })
    } else {
      Task.forResult(null)
    }
    return task
  }

  /**
   * Returns null with no logged-in user, or when this user already likes the photo. Otherwise it
   * appends a like activity to the photo's likes, saves the photo and sends the like push only
   * after the save succeeds.
   */
  @JvmStatic
  fun likePhoto(photo: Photo): Task<Void?>? {
    val currentUser = ParseUser.getCurrentUser() ?: return null
    val isAllowed = photo.isLiked(currentUser)
    if (!isAllowed) {
      val `object` = Activities()
      `object`.setFromUser(currentUser)
      val createdBy = photo.createdBy()
      // The author is addressed only when someone else likes the post, so liking one's own photo
      // notifies nobody.
      if (createdBy.objectId != currentUser.objectId) {
        `object`.setToUsers(listOf(photo.createdBy()))
      }
      // The content text is built from the liker's name field and English words, not from a string
      // resource.
      `object`.setContent(currentUser["name"].toString() + " likes your photo")
      `object`.setPhoto(photo)
      `object`.setType("like")
      photo.add("likes", `object`)
      return photo.saveInBackground().onSuccess(object : Continuation<Void?, Void?> {
        override fun then(task: Task<Void?>): Void? {
          Push.likedPhoto(photo)
          return null
        }
      })
    }
    return null
  }
}
