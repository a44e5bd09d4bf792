/*
 * Fills the header row with the localized date-header string, which is the same for every bind.
 */
package com.sybevex.android.ui.calendar.dashboard

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class CalendarHeaderHolder(private val view: View): RecyclerView.ViewHolder(view) {

    fun bindView() {
        view.findViewById<TextView>(R.id.calendarRVHeaderTextView).text = itemView.context.getString(R.string.calendar_header_date)
    }
}
