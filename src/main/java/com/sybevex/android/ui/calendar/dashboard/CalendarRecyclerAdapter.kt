/*
 * Maps the Data rows built by CalendarActivity to three view kinds: header, event and divider.
 * getItemViewType returns the row's type ordinal, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder casts the holder by the row's class. The event callback is passed down to
 * each event holder.
 */
package com.sybevex.android.ui.calendar.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class CalendarRecyclerAdapter(private var items: ArrayList<Data>, private val adapterCallback: CalendarRecyclerAdapterCallback): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {

            // Any ordinal outside the three known ones still gets a divider view.
            DataType.CALENDAR_HEADER.ordinal -> {
                CalendarHeaderHolder(inflater.inflate(R.layout.calendar_rv_header, parent, false))
            }
            DataType.CALENDAR_EVENT.ordinal -> {
                CalendarEventHolder(inflater.inflate(R.layout.calendar_rv_event, parent, false), this.adapterCallback)
            }
            DataType.DIVIDER.ordinal -> {
                DividerHolder(inflater.inflate(R.layout.divider, parent, false))
            }
            else -> {
                DividerHolder(inflater.inflate(R.layout.divider, parent, false))
            }
        }
    }

    override fun getItemCount() = this.items.size

    /**
     * The casts hold only while each row's type matches its class; dividers need no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        var item = this.items[position]

        when (item) {
            is Data.ItemCalendarHeader -> {
                (holder as CalendarHeaderHolder).bindView()
            }
            is Data.ItemCalendarEvent -> {
                (holder as CalendarEventHolder).bindView(item.event)
            }
            is Data.ItemDivider -> {}
        }
    }

    override fun getItemViewType(position: Int): Int {
        return this.items[position].type.ordinal
    }

    /**
     * Replaces the list reference and redraws every row, so changes are not animated.
     */
    fun update(data: ArrayList<Data>) {
        this.items = data
        this.notifyDataSetChanged()
    }
}
