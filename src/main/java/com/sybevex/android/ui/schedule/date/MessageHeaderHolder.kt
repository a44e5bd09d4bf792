/*
 * Header row of the message section; taps on its message icon go to didSelectCreateMessage.
 */
package com.sybevex.android.ui.schedule.date

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class MessageHeaderHolder(
    v: View,
    // Adapter callback
    private val adapterCallback: ScheduleDateRecyclerAdapterCallback
) : RecyclerView.ViewHolder(v), View.OnClickListener {

    // View
    private val view = v

    /**
     * Click wiring is done once at creation, since the adapter binds no data to header rows.
     */
    init {
        // Apply click handlers
        v.findViewById<ImageView>(R.id.dayMessageImageView).setOnClickListener(this)
    }

    /* Listener overrides ----------------------------------------------------------------------- */
    override fun onClick(v: View?) {
        adapterCallback.didSelectCreateMessage()
    }

}
