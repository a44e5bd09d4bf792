/*
 * Holds a caption row for the week view; binding changes nothing, so the layout shows as inflated.
 */
package com.sybevex.android.ui.presence.week

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CaptionHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val view: View = v

    fun bindView() {
    }
}
