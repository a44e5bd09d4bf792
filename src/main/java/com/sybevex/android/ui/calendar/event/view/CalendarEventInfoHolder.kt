/*
 * Shows who last updated the event and when, but only when both author and time are present;
 * otherwise the text is left untouched.
 */
package com.sybevex.android.ui.calendar.event.view

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.common.DateUtils

import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

class CalendarEventInfoHolder(private val view: View) :
    RecyclerView.ViewHolder(view) {

    fun bindView(author: String?, date: String?) {
        if (author != null && date != null) {
            // The time must be an ISO date-time string. It is shown as hours:minutes, then day and
            // short month, after the localized prefix and the author.
            val time = LocalDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME)
            val text = DateUtils.dateString(time,DateTimeFormatter.ofPattern("HH:mm | dd MMM"))
            view.findViewById<TextView>(R.id.calendarEventInfoTextView).text = this.itemView.context.getString(R.string.calendar_event_updated_from) + " " + author + ", " + text
        }
    }
}
