/*
 * Feeds a flat list of Data items to a RecyclerView. Each item's DataType ordinal serves as the
 * view type, so calendar rows and dividers get their own holders. update replaces the list as a
 * whole.
 */
package com.sybevex.android.ui.calendar.event.calendar

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class CalendarPickerAdapter(
    private var items: ArrayList<Data>,
    private val adapterCallback: CalendarPickerAdapterCallback): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // viewType is the DataType ordinal from getItemViewType. Every type other than CALENDAR,
        // which here means DIVIDER, gets a DividerHolder.
        return if (viewType == DataType.CALENDAR.ordinal) {
            CalendarHolder(inflater.inflate(
                R.layout.calendar_picker_rv_calendar, parent, false),
                adapterCallback)
        } else {
            DividerHolder(inflater.inflate(R.layout.divider, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = items[position]
        // Dividers need no binding, and a calendar row whose calendar is null is not bound. The
        // cast holds because CALENDAR rows always get a CalendarHolder in onCreateViewHolder.
        if (data is Data.ItemCalendar) {
            data.calendar?.let {
                (holder as CalendarHolder).bindView(it, data.selected)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    /**
     * Replaces the list reference and redraws every row without diffing, so the new list need not
     * line up with the old one.
     */
    fun update(data: ArrayList<Data>) {
        items = data
        notifyDataSetChanged()
    }
}
