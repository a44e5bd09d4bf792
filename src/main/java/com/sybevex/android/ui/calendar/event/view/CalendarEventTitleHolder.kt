/*
 * Puts the event title into its text view unchanged; a null title shows empty text.
 */
package com.sybevex.android.ui.calendar.event.view

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class CalendarEventTitleHolder(private val view: View) :
    RecyclerView.ViewHolder(view) {

    fun bindView(value: String?) {
        view.findViewById<TextView>(R.id.titleTextView).text = value
    }
}
