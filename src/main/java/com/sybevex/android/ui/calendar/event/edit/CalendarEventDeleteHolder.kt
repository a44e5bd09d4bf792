/*
 * A form row whose only behaviour is to forward a tap to didSelectDeleteEvent on the callback.
 */
package com.sybevex.android.ui.calendar.event.edit

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CalendarEventDeleteHolder(view: View,
                                private val adapterCallback: CalendarEventEditAdapterCallback)
    : RecyclerView.ViewHolder(view), View.OnClickListener {

    init{
        view.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        adapterCallback.didSelectDeleteEvent()
    }

}
