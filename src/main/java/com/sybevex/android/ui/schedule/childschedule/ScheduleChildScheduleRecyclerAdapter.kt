/*
 * Shows a child's schedule as a RecyclerView list of edit, date-row, header and loading entries.
 * getItemViewType reports the ordinal of each item's type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts the holder to the kind it expects for each DataItem
 * subclass. The edit and date holders receive the callback, so taps in those rows reach the
 * screen. update swaps in a whole new list, while the loading entry is appended to and removed
 * from the end of the current list.
 */
package com.sybevex.android.ui.schedule.childschedule

import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class ScheduleChildScheduleRecyclerAdapter(
    private var items: ArrayList<DataItem>,
    private val adapterCallback: ScheduleChildScheduleRecyclerAdapterCallback
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)
        // The view type is a DataItemType ordinal. Any value other than EDIT, ROW or HEADER gets
        // the loader layout.
        return if (viewType == DataItemType.EDIT.ordinal)
            EditHolder(layoutInflater.inflate(R.layout.schedule_child_schedule_recycler_view_edit, parent, false), adapterCallback)
        else if (viewType == DataItemType.ROW.ordinal)
            DateHolder(layoutInflater.inflate(R.layout.schedule_child_schedule_recycler_view_row, parent, false), adapterCallback)
        else if (viewType == DataItemType.HEADER.ordinal)
            HeaderHolder(layoutInflater.inflate(R.layout.schedule_child_schedule_recycler_view_header, parent, false))
        else
            LoadingHolder(layoutInflater.inflate(R.layout.schedule_child_schedule_recycler_view_loader, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast relies on the item's type matching its subclass. Otherwise the holder made for
        // that view type is of another class and the cast throws. Items that are not edit, row or
        // header entries bind nothing.
        when (val item = items[position]) {
            is DataItem.DataItemEdit -> {
                val viewHolder = holder as EditHolder
                viewHolder.bindView()
            }

            is DataItem.DataItemRow -> {
                val viewHolder = holder as DateHolder
                viewHolder.bindView(item.date)
            }

            is DataItem.DataItemHeader -> {
                val viewHolder = holder as HeaderHolder
                viewHolder.bindView(item.month, item.week)
            }
            else -> {}
        }
    }

    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    /**
     * The adapter keeps the caller's list object itself, so later loading-row changes alter that
     * same list.
     */
    fun update(data: ArrayList<DataItem>) {
        this.items = data
        notifyDataSetChanged()
    }

    fun addLoadingView() {
        //Add loading item
        Handler().post {
            items.add(DataItem.DataItemLoading())
            // The new row is at the old size, e.g. 10 items become 11 and position 10 is reported.
            notifyItemInserted(items.size - 1)
        }
    }

    fun removeLoadingView() {

        //Remove loading item
        if (items.size != 0) {
            // The last item is removed whatever it is. The new size equals the removed index, e.g.
            // 10 items become 9 and position 9 is reported. An empty list is left unchanged.
            items.removeAt(items.size - 1)
            notifyItemRemoved(items.size)
        }
    }
}
