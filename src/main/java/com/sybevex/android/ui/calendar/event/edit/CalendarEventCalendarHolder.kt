/*
 * A form row that shows the chosen calendar's name. Tapping anywhere on the row asks the callback
 * to open the calendar picker.
 */
package com.sybevex.android.ui.calendar.event.edit

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.models.calendar.Calendar

class CalendarEventCalendarHolder(private val view: View,
                                  private val adapterCallback: CalendarEventEditAdapterCallback)
    : RecyclerView.ViewHolder(view), View.OnClickListener{

    init{
        view.setOnClickListener(this)
    }

    fun bindView(calendar: Calendar?){
        val calendarValueTextView = view.findViewById<TextView>(R.id.calendarValueTextView)
        // A null calendar clears the text.
        calendarValueTextView.text = calendar?.name
    }

    override fun onClick(v: View) {
        this.adapterCallback.didSelectCalendarPicker()
    }

}
