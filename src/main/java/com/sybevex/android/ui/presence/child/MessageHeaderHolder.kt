/*
 * Header row above the messages. Its create-message icon forwards taps to didSelectCreateMessage.
 * bindView sets nothing, because DataItem.MessageHeader carries no data to show.
 */
package com.sybevex.android.ui.presence.child

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class MessageHeaderHolder(v: View, private val adapterCallback: PresenceChildRecyclerAdapterCallback) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v

    init {
        v.findViewById<ImageView>(R.id.createMessageImageView).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.createMessageImageView -> {
                adapterCallback.didSelectCreateMessage()
            }
        }
    }

    fun bindView() {

    }
}
