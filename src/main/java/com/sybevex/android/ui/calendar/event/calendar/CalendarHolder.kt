/*
 * Shows one row of the calendar picker: a checked or unchecked circle for the selection state, a
 * colour swatch and the calendar name. The row forwards taps to the adapter callback. Because a
 * tap reports the calendar stored by bindView, a row only reports after it has been bound.
 */
package com.sybevex.android.ui.calendar.event.calendar

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.models.calendar.Calendar

import de.hdodenhof.circleimageview.CircleImageView

class CalendarHolder(
    private val view: View,
    private val adapterCallback: CalendarPickerAdapterCallback) : RecyclerView.ViewHolder(view), View.OnClickListener {

    /**
     * Set by bindView; it stays null until the first bind, so a tap before then is ignored.
     */
    private var calendar: Calendar? = null
    private var selected = false

    init {
        view.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        calendar?.let { adapterCallback.didSelectCalendar(it) }
    }

    fun bindView(calendar: Calendar, selected: Boolean) {
        this.calendar = calendar
        this.selected = selected
        if(selected) {
            view.findViewById<ImageView>(R.id.checkImageView).setImageResource(R.drawable.ic_circle_checked)
        } else {
            view.findViewById<ImageView>(R.id.checkImageView).setImageResource(R.drawable.ic_circle_unchecked)
        }

        // The colour is expected as hex digits without the leading #, which is added here. For
        // example, "FF0000" becomes "#FF0000". Color.parseColor throws on text it cannot parse.
        calendar.color?.let {
            val color = Color.parseColor("#$it")
            val shape = ColorDrawable(color)
            view.findViewById<CircleImageView>(R.id.calendarColorView).setImageDrawable(shape)
        } ?: run {
            // A calendar without a colour gets a white swatch.
            val color = itemView.context.resources.getColor(android.R.color.white)
            val shape = ColorDrawable(color)
            view.findViewById<CircleImageView>(R.id.calendarColorView).setImageDrawable(shape)
        }

        view.findViewById<TextView>(R.id.calendarNameTextView).text = calendar.name
    }
}
