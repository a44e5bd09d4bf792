/*
 * Feeds a mixed list of DataItem rows to a RecyclerView. getItemViewType returns the item's type
 * ordinal, onCreateViewHolder maps that ordinal to a layout and holder class, and onBindViewHolder
 * casts the holder by the item's subclass. The same callback goes to every holder. update swaps
 * the whole list and redraws every row.
 */
package com.sybevex.android.ui.presence.child

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

import java.util.ArrayList

class PresenceChildRecyclerAdapter(
    private var items: ArrayList<DataItem>,
    private val adapterCallback: PresenceChildRecyclerAdapterCallback
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Example: MESSAGE_ITEM has ordinal 2, so view type 2 inflates presence_child_rv_message into
     * a MessageHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        return if (viewType == DataItemType.CHILD_STATUS.ordinal) {
            val view = inflater.inflate(R.layout.presence_child_rv_status, parent, false)
            ChildHolder(view, adapterCallback)
        } else if (viewType == DataItemType.MESSAGE_HEADER.ordinal) {
            val view = inflater.inflate(R.layout.presence_child_rv_message_header, parent, false)
            MessageHeaderHolder(view, adapterCallback)
        } else if (viewType == DataItemType.MESSAGE_ITEM.ordinal) {
            val view = inflater.inflate(R.layout.presence_child_rv_message, parent, false)
            MessageHolder(view, adapterCallback)
        } else if (viewType == DataItemType.RELATIVE_HEADER.ordinal) {
            val view = inflater.inflate(R.layout.presence_child_rv_relative_header, parent, false)
            RelativeHeaderHolder(view, adapterCallback)
        } else if (viewType == DataItemType.RELATIVE_ITEM.ordinal) {
            val view = inflater.inflate(R.layout.presence_child_rv_relative, parent, false)
            RelativeHolder(view, adapterCallback)
        } else if (viewType == DataItemType.REPORT_ABSENT.ordinal) {
            val view = inflater.inflate(R.layout.presence_child_rv_absent, parent, false)
            ReportAbsentHolder(view, adapterCallback)
        } else {
            val view = inflater.inflate(R.layout.presence_day_rv_presence_header, parent, false)
            ChildHolder(view, adapterCallback)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast assumes onCreateViewHolder built the matching holder for this position's type.
        // If the two mappings drift apart, the cast throws ClassCastException.
        val item: DataItem = items[position]
        if (item is DataItem.ChildStatus) {
            (holder as ChildHolder).bindChild(item.child)
        } else if (item is DataItem.MessageHeader) {
            (holder as MessageHeaderHolder).bindView()
        } else if (item is DataItem.MessageItem) {
            (holder as MessageHolder).bindView(item)
        } else if (item is DataItem.RelativeHeader) {
            (holder as RelativeHeaderHolder).bindView()
        } else if (item is DataItem.RelativeItem) {
            (holder as RelativeHolder).bindView(item.relative)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Ordinals are compared with the branches in onCreateViewHolder, so reordering DataItemType
     * changes the numbers but still keeps both sides consistent.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    /**
     * Replaces the list reference without copying it. notifyDataSetChanged rebinds every visible
     * row, with no item animations.
     */
    fun update(data: ArrayList<DataItem>) {
        this.items = data
        notifyDataSetChanged()
    }
}
