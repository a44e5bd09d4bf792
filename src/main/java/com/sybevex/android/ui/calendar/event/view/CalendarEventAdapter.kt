/*
 * Turns the activity's row list into views. Each row's DataType ordinal serves as its view type,
 * onCreateViewHolder maps that ordinal to a layout and holder, and onBindViewHolder hands the
 * row's fields to that holder. The adapter only reads the list, so the count and order of rows
 * come from whoever built it.
 */
package com.sybevex.android.ui.calendar.event.view

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class CalendarEventAdapter (private val items: ArrayList<Data>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Both divider kinds share DividerHolder with different layouts, and an unrecognized view
        // type falls back to the full-width divider.
        return if (viewType == DataType.CALENDAR_EVENT_TITLE.ordinal) {
            val view = inflater.inflate(R.layout.calendar_event_rv_title, parent, false)
            CalendarEventTitleHolder(view)
        } else if (viewType == DataType.CALENDAR_EVENT_DESCRIPTION.ordinal) {
            val view = inflater.inflate(R.layout.calendar_event_rv_description, parent, false)
            CalendarEventDescriptionHolder(view)
        } else if (viewType == DataType.CALENDAR_EVENT_DATE.ordinal) {
            val view = inflater.inflate(R.layout.calendar_event_rv_date, parent, false)
            CalendarEventDateHolder(view)
        } else if (viewType == DataType.CALENDAR_EVENT_CALENDAR.ordinal) {
            val view = inflater.inflate(R.layout.calendar_event_rv_calendar, parent, false)
            CalendarEventCalendarHolder(view)
        } else if (viewType == DataType.CALENDAR_EVENT_INFO.ordinal) {val view = inflater.inflate(R.layout.calendar_event_rv_info, parent, false)
            CalendarEventInfoHolder(view)
        } else if (viewType == DataType.DIVIDER.ordinal) {
            val view = inflater.inflate(R.layout.divider, parent, false)
            DividerHolder(view)
        } else if (viewType == DataType.DIVIDER_SHORT.ordinal) {
            val view = inflater.inflate(R.layout.divider_short, parent, false)
            DividerHolder(view)
        } else {
            val view = inflater.inflate(R.layout.divider, parent, false)
            DividerHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Each cast relies on the subclass's DataType matching the holder made for that ordinal.
        // For example, ItemCalendarEventDate reports CALENDAR_EVENT_DATE, which onCreateViewHolder
        // turns into a CalendarEventDateHolder. For calendar rows only the first calendar is
        // shown, and a null or empty list binds null.
        when (item) {
            is Data.ItemCalendarEventTitle -> {
                (holder as CalendarEventTitleHolder).bindView(item.title)
            }
            is Data.ItemCalendarEventDescription -> {
                (holder as CalendarEventDescriptionHolder).bindView(item.description)
            }
            is Data.ItemCalendarEventDate -> {
                (holder as CalendarEventDateHolder).bindView(item.date)
            }
            is Data.ItemCalendarEventCalendar -> {
                (holder as CalendarEventCalendarHolder).bindView(item.calendars?.firstOrNull())
            }
            is Data.ItemCalendarEventInfo -> {
                (holder as CalendarEventInfoHolder).bindView(item.author, item.date)
            }
            is Data.ItemDivider -> {
                // Dividers have nothing to bind
            }
            is Data.ItemDividerShort -> {}
        }
    }

    /**
     * Because the ordinal is the view type, RecyclerView reuses a holder only for rows of the same
     * DataType.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }
}
