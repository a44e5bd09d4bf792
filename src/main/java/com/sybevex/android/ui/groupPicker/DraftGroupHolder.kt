/*
 * Row holder for a draft group that forwards taps on its whole view to didSelectDraft.
 */
package com.sybevex.android.ui.groupPicker

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.extra.model.Hashtag

class DraftGroupHolder(view: View, private val adapterCallback: TargetRecyclerAdapterCallback): RecyclerView.ViewHolder(view), View.OnClickListener {

    private var group: Hashtag? = null

    init {
        view.setOnClickListener(this)
    }

    fun bindView(group: Hashtag) {
        this.group = group
    }

    override fun onClick(v: View) {
        // Group is null until bindView runs, so an early tap does nothing.
        group?.let { adapterCallback.didSelectDraft(it) }
    }
}
