package com.sybevex.android.extra.view

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The pull-to-refresh layout of the app's lists.
 */
class SybevexSwipeToRefresh @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    /**
     * Whether the refresh spinner shows. The accessors are renamed so they don't hide the layout's
     * own setRefreshing.
     */
    var refreshing: Boolean
        @JvmName("refreshingShown") get() = isRefreshing
        @JvmName("showRefreshing") set(value) {
            isRefreshing = value
        }
}
