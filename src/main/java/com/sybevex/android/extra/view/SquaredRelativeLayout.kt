package com.sybevex.android.extra.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * A relative layout as wide as it is tall.
 */
class SquaredRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, heightMeasureSpec)
    }
}
