/*
 * Binds one CalendarEvent to a list row and forwards taps on the row to the adapter callback.
 * bindView stores the event and fills the day name, a short lowercase date, the title, the body
 * and the first calendar's name and colour. Because holders are reused, every bind overwrites all
 * of these views.
 */
package com.sybevex.android.ui.calendar.dashboard

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.common.DateUtils
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

class CalendarEventHolder(private val view: View, private val adapterCallback: CalendarRecyclerAdapterCallback): RecyclerView.ViewHolder(view), View.OnClickListener {

    init {
        view.setOnClickListener(this)
    }

    /**
     * Stays null until the first bindView, so a tap before then does nothing.
     */
    private var event: CalendarEvent? = null

    override fun onClick(v: View) {
        this.event?.let{
            this.adapterCallback.didSelectEvent(it)
        }
    }

    fun bindView(event: CalendarEvent) {
        this.event = event

        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // The date must match yyyy-MM-dd exactly, or parse throws DateTimeParseException.
        val localDate: LocalDate = LocalDate.parse(event.date, formatter)

        // Uses the device locale's short weekday name with its first letter uppercased.
        val dayOfWeek: String = localDate.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).capitalize()
        view.findViewById<TextView>(R.id.eventDayTextView).text = dayOfWeek

        // d gives the day without a leading zero and MMM the short month name; the result is
        // lowercased, and a null from DateUtils leaves the text null.
        val dateFormatter = DateTimeFormatter.ofPattern("d MMM")
        view.findViewById<TextView>(R.id.eventDateTextView).text = DateUtils.dateString(localDate, dateFormatter)?.lowercase(Locale.getDefault())

        view.findViewById<TextView>(R.id.eventTitleTextView).text = event.title
        view.findViewById<TextView>(R.id.eventBodyTextView).text = event.body

        // Needs at least one calendar on the event, since first() throws on an empty list.
        view.findViewById<TextView>(R.id.calendarNameTextView).text = event.calendars().first().name
        event.calendars().first().color?.let { color ->

            val calendarColor =  Color.parseColor("#$color")
            val colorDrawable = ColorDrawable(calendarColor)
            view.findViewById<CircleImageView>(R.id.calendarColorView).setImageDrawable(colorDrawable)
        } ?: run {
            val colorDrawable = ColorDrawable(itemView.context.resources.getColor(android.R.color.white))
            view.findViewById<CircleImageView>(R.id.calendarColorView).setImageDrawable(colorDrawable)
        }
    }
}
