/*
 * Turns a list of DataItem rows into the schedule day RecyclerView. Each item's type ordinal
 * becomes its view type, onCreateViewHolder picks the layout and holder for that type, and
 * onBindViewHolder casts the holder back according to the item's class. Every holder gets the same
 * callback, so actions from all rows reach one listener. update replaces the whole list and
 * redraws every row.
 */
package com.sybevex.android.ui.schedule.date

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class ScheduleDateRecyclerAdapter(
    // Items
    private var items: ArrayList<DataItem>,
    // Adapter callback
    private val adapterCallback: ScheduleDateRecyclerAdapterCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /* Create view holder ----------------------------------------------------------------------- */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Layout inflater
        val layoutInflater = LayoutInflater.from(parent.context)

        // Handle different view types
        return if (viewType == DataItemType.START_TIME.ordinal) {
            // Start and end times share one layout and holder; TimeHolder.bindView sets the label
            // text from the item type.
            val v = layoutInflater.inflate(R.layout.schedule_day_rv_time, parent, false)
            TimeHolder(v, adapterCallback)
        } else if (viewType == DataItemType.END_TIME.ordinal) {
            val v = layoutInflater.inflate(R.layout.schedule_day_rv_time, parent, false)
            TimeHolder(v, adapterCallback)
        } else if (viewType == DataItemType.ABSENCE.ordinal) {
            val v = layoutInflater.inflate(R.layout.schedule_day_rv_absence, parent, false)
            AbsenceHolder(v, adapterCallback)
        } else if (viewType == DataItemType.MESSAGE_HEADER.ordinal) {
            val v = layoutInflater.inflate(R.layout.schedule_day_rv_message_header, parent, false)
            MessageHeaderHolder(v, adapterCallback)
        } else if (viewType == DataItemType.MESSAGE.ordinal) {
            val v = layoutInflater.inflate(R.layout.schedule_day_rv_message, parent, false)
            MessageHolder(v, adapterCallback)
        } else {
            // Unknown view types fall back to an absence row; every ordinal of the current enum is
            // matched above, so getItemViewType never leads here.
            val v = layoutInflater.inflate(R.layout.schedule_day_rv_absence, parent, false)
            AbsenceHolder(v, adapterCallback)
        }
    }

    /* Update ----------------------------------------------------------------------------------- */
    fun update(data: ArrayList<DataItem>) {
        // Update items
        this.items = data
        // Notify adapter
        notifyDataSetChanged()
    }

    /* Item count ------------------------------------------------------------------------------- */
    override fun getItemCount(): Int {
        // The count follows whichever list update last supplied.
        return this.items.size
    }

    /* View type -------------------------------------------------------------------------------- */
    override fun getItemViewType(position: Int): Int {
        // A Time item carries its own type, so START_TIME and END_TIME rows get different view
        // types; for example END_TIME has ordinal 2 and takes the second time branch.
        return this.items[position].type.ordinal
    }

    /* Bind view holder ------------------------------------------------------------------------- */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Check item type
        val item = this.items[position]
        // The casts hold only while getItemViewType and onCreateViewHolder pair each item class
        // with its holder; MessageHeader items are skipped because their holder shows no item
        // data.
        if (item is DataItem.Absence) {
            (holder as AbsenceHolder)
                .bindView(
                    childPresenceType = item.childPresenceType
                )
        } else if (item is DataItem.Time) {
            (holder as TimeHolder)
                .bindView(
                    timePickerType = item.type,
                    time = item.time,
                    childPresenceType = item.childPresenceType
                )
        } else if (item is DataItem.Message) {
            (holder as MessageHolder)
                .bindView(message = item)
        }
    }

}
