/*
 * Holds the message header row. A tap on its image asks the callback to start a new message.
 */
package com.sybevex.android.ui.schedule.day

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class MessageHeaderHolder(
    private val v: View,
    private val adapterCallback: ScheduleDayRecyclerAdapterCallback): RecyclerView.ViewHolder(v),
    View.OnClickListener {

    /**
     * The click listener is set once, at construction, rather than on each bind.
     */
    init {
        v.findViewById<ImageView>(R.id.dayMessageImageView).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        adapterCallback.didSelectCreateMessage()
    }

}
