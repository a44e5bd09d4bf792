/*
 * Builds the create-schedule form as a RecyclerView of start and end date pickers, a weeks row, a
 * week header, weekday rows and an empty footer. The view type is the ordinal of each item's
 * DataItemType. onCreateViewHolder inflates a layout for it, and onBindViewHolder casts the holder
 * to the matching class and hands over the item's fields. Holders that accept input get the
 * callback. update replaces the list without notifying RecyclerView, so the caller must trigger a
 * refresh itself.
 */
package com.sybevex.android.ui.schedule.create

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class CreateScheduleRecyclerAdapter(
    private var items: ArrayList<DataItem>,
    private val adapterCallback: CreateScheduleRecyclerAdapterCallback
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)
        // DATE_START and DATE_END share both the holder and the layout. DateHolder tells them
        // apart from the type passed to bindView.
        return if (viewType == DataItemType.DATE_START.ordinal)
            DateHolder(layoutInflater.inflate(R.layout.schedule_create_rv_date, parent, false), adapterCallback)
        else if (viewType == DataItemType.DATE_END.ordinal)
            DateHolder(layoutInflater.inflate(R.layout.schedule_create_rv_date, parent, false), adapterCallback)
        else if (viewType == DataItemType.WEEKS.ordinal)
            WeeksHolder(layoutInflater.inflate(R.layout.schedule_create_rv_weeks, parent, false), adapterCallback)
        else if (viewType == DataItemType.WEEK_HEADER.ordinal)
            WeekHeaderHolder(layoutInflater.inflate(R.layout.schedule_create_rv_week_header, parent, false))
        else if (viewType == DataItemType.WEEKDAY.ordinal)
            WeekDayHolder(layoutInflater.inflate(R.layout.schedule_create_rv_weekday, parent, false), adapterCallback)
        else
            FooterHolder(layoutInflater.inflate(R.layout.rv_footer_empty, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A Date item built with a type other than DATE_START or DATE_END would get another holder
        // class, and this cast would fail. Footer items have nothing to bind.
        when (val item = items[position]) {
            is DataItem.Date -> {
                val viewHolder = holder as DateHolder
                viewHolder.bindView(item.date, item.type, item.scheduleType)
            }
            is DataItem.Weeks -> {
                val viewHolder = holder as WeeksHolder
                viewHolder.bindView(item.weeks)
            }
            is DataItem.WeekHeader -> {
                val viewHolder = holder as WeekHeaderHolder
                viewHolder.bindView(item.scheduleType)
            }
            is DataItem.Weekday -> {
                val viewHolder = holder as WeekDayHolder
                // The whole item is passed, so the holder reads the weekday from it.
                viewHolder.bindView(item)
            }
            else -> {}
        }
    }

    /**
     * Nothing is notified here, so the visible rows stay stale until the caller notifies the
     * adapter.
     */
    fun update(data: ArrayList<DataItem>) {
        this.items = data
    }
}
