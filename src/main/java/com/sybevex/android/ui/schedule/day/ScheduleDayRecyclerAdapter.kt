/*
 * Feeds a list of day-schedule items into a RecyclerView, creating one of four holder kinds per
 * row and binding each row from its item. Each item's DataItemType ordinal serves as the view
 * type, so onCreateViewHolder turns that number back into a layout and holder, and
 * onBindViewHolder casts the holder according to the item's subclass; the two mappings have to
 * agree or the cast fails at runtime. Click handling stays in the holders, which receive the
 * shared callback and report back through it. update swaps the whole list and redraws every row.
 */
package com.sybevex.android.ui.schedule.day

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class ScheduleDayRecyclerAdapter(
    private var items: ArrayList<DataItem>,
    private val adapterCallback: ScheduleDayRecyclerAdapterCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // -----------------------------------------------------------------------------
    // region Vererbungen
    // -----------------------------------------------------------------------------

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder

        // Start and end rows share one layout and one holder class; TimeHolder tells them apart by
        // the type it is given at bind time.
        if (viewType == DataItemType.START_TIME.ordinal) {
            val view =
                inflater.inflate(R.layout.schedule_day_rv_time, parent, false)
            holder = TimeHolder(view, adapterCallback)
        } else if (viewType == DataItemType.END_TIME.ordinal) {
            val view =
                inflater.inflate(R.layout.schedule_day_rv_time, parent, false)
            holder = TimeHolder(view, adapterCallback)
        } else if (viewType == DataItemType.ABSENCE.ordinal) {
            val view =
                inflater.inflate(R.layout.schedule_day_rv_absence, parent, false)
            holder = AbsenceHolder(view, adapterCallback)
        } else if (viewType == DataItemType.MESSAGE_HEADER.ordinal) {
            val view =
                inflater.inflate(R.layout.schedule_day_rv_message_header, parent, false)

            holder = MessageHeaderHolder(view, adapterCallback)
        } else if (viewType == DataItemType.MESSAGE.ordinal) {
            val view = inflater.inflate(R.layout.schedule_day_rv_message, parent, false)
            holder =
                MessageHolder(view)
        } else {
            // Any view type not matched above gets an absence row.
            val view = inflater.inflate(R.layout.schedule_day_rv_absence, parent, false)
            holder = AbsenceHolder(view, adapterCallback)
        }

        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Returning the ordinal keeps the view type in step with the enum, because
        // onCreateViewHolder compares against the same ordinals.
        return items[position].type.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: DataItem = items[position]
        if (item is DataItem.Absence ) {
            // The cast holds only while every Absence item reports the ABSENCE type, which is what
            // makes onCreateViewHolder build an AbsenceHolder for it.
            val absenceHolder = holder as AbsenceHolder
            absenceHolder.bindView(item.childPresenceType)
        } else if (item is DataItem.Time) {
            val timeHolder = holder as TimeHolder
            timeHolder.bindView(item.type, item.time, item.childPresenceType)
        } else if (item is DataItem.Message) {
            val messageHolder = holder as MessageHolder
            messageHolder.bindView(item.message)
        }
    }

    // endregion

    // -----------------------------------------------------------------------------
    // region Update
    // -----------------------------------------------------------------------------

    fun update(data: ArrayList<DataItem>) {
        // The list is replaced by reference, not copied, and notifyDataSetChanged rebinds every
        // row because no finer change is known.
        items = data
        notifyDataSetChanged()
    }

    // endregion
}
