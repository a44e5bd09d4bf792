/*
 * Header row above the relatives. Its create-relative icon forwards taps to
 * didSelectCreateRelative. bindView sets nothing, because DataItem.RelativeHeader carries no data
 * to show.
 */
package com.sybevex.android.ui.presence.child

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class RelativeHeaderHolder(v: View, private val adapterCallback: PresenceChildRecyclerAdapterCallback) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v

    init {
        v.findViewById<ImageView>(R.id.createRelativeImageView).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.createRelativeImageView -> {
                adapterCallback.didSelectCreateRelative()
            }
        }
    }

    fun bindView() {

    }
}
