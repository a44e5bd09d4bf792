package com.sybevex.android.extra.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * One comment under a post: the author's name and the text, as one styled line.
 */
class CommentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    fun setComment(comment: CharSequence) {
        text = comment
    }
}
