/*
 * Binds the flat DataItem list to the presence grid. Each item's DataItemType ordinal serves as
 * its view type and selects one of five holder layouts. onBindViewHolder then matches the item by
 * class and casts the holder to the kind that ordinal produced. update swaps in a whole new list
 * and rebinds everything.
 */
package com.sybevex.android.ui.presence.week

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R
import com.sybevex.android.ui.presence.week.DataItem.DataItemCaption
import com.sybevex.android.ui.presence.week.DataItem.DataItemChildName
import com.sybevex.android.ui.presence.week.DataItem.DataItemChildPresence
import com.sybevex.android.ui.presence.week.DataItem.DataItemCount
import com.sybevex.android.ui.presence.week.DataItem.DataItemDay

class PresenceWeekRecyclerAdapter(
    private var items: ArrayList<DataItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        // viewType is the ordinal returned by getItemViewType. Any ordinal not matched here,
        // including the presence type, gets a ChildPresenceHolder.
        return if (viewType == DataItemType.CHILD_NAME.ordinal) {
            ChildNameHolder(inflater.inflate(R.layout.presence_week_rv_child_name, parent, false))
        } else if (viewType == DataItemType.DAY.ordinal) {
            DayNameHolder(inflater.inflate(R.layout.presence_week_rv_day, parent, false))
        } else if (viewType == DataItemType.CAPTION.ordinal) {
            CaptionHolder(inflater.inflate(R.layout.presence_week_rv_caption, parent, false))
        } else if (viewType == DataItemType.COUNT.ordinal) {
            CounterHolder(inflater.inflate(R.layout.presence_week_rv_count, parent, false))
        } else {
            ChildPresenceHolder(inflater.inflate(R.layout.presence_week_rv_child_presence, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = this.items[position]
        // These casts hold only while each item subclass reports the type whose holder is created
        // above; a mismatch throws ClassCastException. An item of any other class binds nothing.
        if (item is DataItemChildName) {
            val holderTyped: ChildNameHolder = holder as ChildNameHolder
            holderTyped.bindChildName(item.name)
        } else if (item is DataItemDay) {
            val holderTyped: DayNameHolder = holder as DayNameHolder
            holderTyped.bindDayName(item.day)
        } else if (item is DataItemChildPresence) {
            val holderTyped: ChildPresenceHolder = holder as ChildPresenceHolder
            holderTyped.bindChildPresence(item.presence, item.startTime, item.endTime)
        } else if (item is DataItemCaption) {
            val holderTyped: CaptionHolder = holder as CaptionHolder
            holderTyped.bindView()
        } else if (item is DataItemCount) {
            val holderTyped: CounterHolder = holder as CounterHolder
            holderTyped.bindView(item.count)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Tying view types to ordinals makes them depend on the enum's declaration order.
        return this.items[position].type.ordinal
    }

    /**
     * Replaces the list reference rather than copying it, then rebinds every row without per-item
     * change animations.
     */
    fun update(data: ArrayList<DataItem>) {
        this.items = data
        notifyDataSetChanged()
    }
}
