/*
 * Feeds the flat list of header and child items into a RecyclerView, picking the layout by row
 * type. getItemViewType returns the enum ordinal. onCreateViewHolder compares against that ordinal
 * to choose between the row layout and the header layout. onBindViewHolder then calls bindChild or
 * bindHeader on the single ChildHolder class used for both kinds.
 */
package com.sybevex.android.ui.schedule.childpicker

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class ScheduleChildPickerRecyclerAdapter(private val items: ArrayList<ScheduleChildPickerDataItem>, private val adapterCallback: ScheduleChildPickerRecyclerAdapterCallback) : RecyclerView.Adapter<ChildHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildHolder {
        // Create a new view
        return ChildHolder(
            when (viewType) {
                // Any viewType other than the ROW ordinal, including HEADER, gets the header
                // layout.
                ScheduleChildPickerDataRowType.ROW.ordinal -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.schedule_child_picker_recycler_view_item, parent, false)
                }
                else -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.schedule_child_picker_recycler_view_header, parent, false)
                }
            }, adapterCallback
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ChildHolder, position: Int) {
        val element = this.items[position]

        when (element.type) {
            ScheduleChildPickerDataRowType.ROW -> {
                // Get element from the data set
                if (element.child != null) {
                    holder.bindChild(element.child)
                }
            }
            ScheduleChildPickerDataRowType.HEADER -> {
                if (element.title != null) {
                    holder.bindHeader(element.title)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val element = this.items[position]
        // For example, HEADER gives 0 and ROW gives 1. This stays consistent with
        // onCreateViewHolder, which uses the same ordinal.
        return element.type.ordinal
    }
}
