/*
 * Runs the event edit form list. Each Data item's DataType ordinal serves as its view type.
 * onCreateViewHolder inflates the matching row layout and holder, and onBindViewHolder casts the
 * holder to match the item's subclass and passes in its value. Every holder shares one callback,
 * so taps and text edits flow back to whoever owns the adapter. update swaps the whole list and
 * redraws it.
 */
package com.sybevex.android.ui.calendar.event.edit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R

/**
 * The list is held by reference, and update replaces it.
 */
class CalendarEventEditAdapter(private var items: ArrayList<Data>,
                               private val adapterCallback: CalendarEventEditAdapterCallback)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val vh: RecyclerView.ViewHolder
        val itemView: View
        // Both this check and getItemViewType use enum ordinals, so reordering DataType stays
        // consistent.
        if(viewType == DataType.CALENDAR_EVENT_TITLE.ordinal){
            itemView = inflater.inflate(R.layout.calendar_event_edit_rv_title, parent, false)
            vh = CalendarEventTitleHolder(itemView, this.adapterCallback)
        } else if(viewType == DataType.CALENDAR_EVENT_DESCRIPTION.ordinal){
            itemView = inflater.inflate(R.layout.calendar_event_edit_rv_description, parent, false)
            vh = CalendarEventDescriptionHolder(itemView, this.adapterCallback)
        } else if(viewType == DataType.CALENDAR_EVENT_DATE.ordinal){
            itemView = inflater.inflate(R.layout.calendar_event_edit_rv_date, parent, false)
            vh = CalendarEventDateHolder(itemView, this.adapterCallback)
        } else if(viewType == DataType.CALENDAR_EVENT_CALENDAR.ordinal){
            itemView = inflater.inflate(R.layout.calendar_event_edit_rv_calendar, parent, false)
            vh = CalendarEventCalendarHolder(itemView, this.adapterCallback)
        } else if(viewType == DataType.CALENDAR_EVENT_DELETE.ordinal){
            itemView = inflater.inflate(R.layout.calendar_event_edit_rv_delete, parent, false)
            vh = CalendarEventDeleteHolder(itemView, this.adapterCallback)
        } else if(viewType == DataType.DIVIDER.ordinal){
            itemView = inflater.inflate(R.layout.divider, parent, false)
            vh = DividerHolder(itemView)
        } else if(viewType == DataType.DIVIDER_SHORT.ordinal){
            itemView = inflater.inflate(R.layout.divider_short, parent, false)
            vh = DividerShortHolder(itemView)
        } else if(viewType == DataType.DIVIDER_SECTION.ordinal){
            itemView = inflater.inflate(R.layout.divider_section, parent, false)
            vh = DividerSectionHolder(itemView)
        } else {
            // Unknown view type, so return the divider:
            itemView = inflater.inflate(R.layout.divider, parent, false)
            vh = DividerHolder(itemView)
        }
        return vh
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = this.items[position]

        // Each cast depends on the holder created for this item's DataType. ItemDelete and the
        // divider items need no binding.
        if(item is Data.ItemTitle){
            val itemHolder = holder as CalendarEventTitleHolder
            itemHolder.bindView(item.title)
        } else if(item is Data.ItemDescription){
            val itemHolder = holder as CalendarEventDescriptionHolder
            itemHolder.bindView(item.description)
        } else if(item is Data.ItemDate){
            val itemHolder = holder as CalendarEventDateHolder
            itemHolder.bindView(item.date)
        } else if(item is Data.ItemCalendar){
            val itemHolder = holder as CalendarEventCalendarHolder
            itemHolder.bindView(item.calendar)
        } else if(item is Data.ItemDivider){
        } else if(item is Data.ItemDividerShort){
        } else if(item is Data.ItemDividerSection){
        }
    }

    override fun getItemViewType(position: Int): Int {
        // ItemDate has type CALENDAR_EVENT_DATE, whose ordinal is 2.
        return this.items[position].type.ordinal
    }

    fun update(data: ArrayList<Data>){
        this.items = data
        // This rebinds every visible row, which fires the title and description watchers with
        // their bound text.
        notifyDataSetChanged()
    }

}
