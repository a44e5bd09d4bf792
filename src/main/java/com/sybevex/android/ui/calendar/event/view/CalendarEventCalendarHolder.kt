/*
 * Shows a calendar's name and a colored circle; a calendar without a color, or no calendar at all,
 * gets a white circle.
 */
package com.sybevex.android.ui.calendar.event.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.models.calendar.Calendar

import de.hdodenhof.circleimageview.CircleImageView

class CalendarEventCalendarHolder(private val view: View) :
    RecyclerView.ViewHolder(view) {

    fun bindView(value: Calendar?) {
        view.findViewById<TextView>(R.id.calendarValueTextView).text = value?.name
        if (value?.color != null) {
            // The stored color lacks the leading hash, so it is prepended: FF0000 becomes #FF0000.
            // parseColor throws on a string it cannot read.
            val color = Color.parseColor("#" + value.color)
            view.findViewById<CircleImageView>(R.id.calendarColorView).setImageDrawable(ColorDrawable(color))
        } else {
            view.findViewById<CircleImageView>(R.id.calendarColorView).setImageDrawable(ColorDrawable(this.itemView.context.resources.getColor(
                android.R.color.white)))
        }
    }
}
