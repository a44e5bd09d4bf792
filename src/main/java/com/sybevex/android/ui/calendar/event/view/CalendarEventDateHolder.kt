/*
 * Shows an event's date reformatted for display; a null date leaves the text view unchanged.
 */
package com.sybevex.android.ui.calendar.event.view

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.common.DateUtils

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class CalendarEventDateHolder(private val view: View) :
    RecyclerView.ViewHolder(view) {

    fun bindView(value: String?) {
        value?.let {
            // Uses the same input and display patterns as the activity's subtitle; a string in
            // another form makes parse throw.
            val date = LocalDate.parse(it, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            val text = DateUtils.dateString(date,DateTimeFormatter.ofPattern("d LLL yyy"))
            view.findViewById<TextView>(R.id.dateValueTextView).text = text
        }
    }
}
