/*
 * Shows a schedule list built from a list of DataItem entries, in rows of seven kinds: a header,
 * item and add row for deviation schedules, the same three for base schedules, and a help row.
 * getItemViewType returns each entry's type ordinal, onCreateViewHolder maps that ordinal back to
 * a layout and holder, and onBindViewHolder casts the holder by the entry's subclass, so an
 * entry's type and subclass must agree. Item and add holders get the shared callback so that taps
 * go back to the owner. update swaps in a new list and redraws every row.
 */
package com.sybevex.android.ui.schedule.schedulelist

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

/**
 * items is a var so that update can replace it; the adapter keeps the list reference it was given.
 */
class ScheduleListRecyclerAdapter(private var items: ArrayList<DataItem>,
                                  private val adapterCallback: ScheduleListRecyclerAdapterCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // create the viewholders (one for each enum item)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)

        val holder: RecyclerView.ViewHolder

        // viewType is the ordinal that getItemViewType returned; deviation and base headers share
        // one header layout but get different holders.
        if (viewType == DataItemType.DEVIATION_HEADER.ordinal) {

            val view = layoutInflater.inflate(R.layout.schedule_list_rv_header, parent, false)
            holder = DeviationHeaderHolder(view)
        }
        else if (viewType == DataItemType.DEVIATION_ITEM.ordinal) {

            val view = layoutInflater.inflate(R.layout.schedule_list_rv_deviation_item, parent, false)
            holder = DeviationItemHolder(view, adapterCallback)
        }
        else if (viewType == DataItemType.DEVIATION_ADD.ordinal) {

            // Both add rows use the same layout; only the holder class tells a deviation add from
            // a base add.
            val view = layoutInflater.inflate(R.layout.schedule_list_rv_add, parent, false)
            holder = DeviationAddHolder(view, adapterCallback)
        }
        else if (viewType == DataItemType.BASE_HEADER.ordinal) {

            val view = layoutInflater.inflate(R.layout.schedule_list_rv_header, parent, false)
            holder = BaseHeaderHolder(view)
        }
        else if (viewType == DataItemType.BASE_ITEM.ordinal) {

            val view = layoutInflater.inflate(R.layout.schedule_list_rv_base_item, parent, false)
            holder = BaseItemHolder(view, adapterCallback)
        }
        else if (viewType == DataItemType.BASE_ADD.ordinal) {

            val view = layoutInflater.inflate(R.layout.schedule_list_rv_add, parent, false)
            holder = BaseAddHolder(view, adapterCallback)
        }
        else {

            // Any ordinal not matched above, such as the one used by Help entries, falls through
            // to the help layout.
            val view = layoutInflater.inflate(R.layout.schedule_list_rv_help, parent, false)
            holder = HelpHolder(view)
        }

        return holder
    }

    override fun getItemCount(): Int {

        return items.size
    }

    /**
     * The ordinal is computed fresh on every call, so it always agrees with the checks in
     * onCreateViewHolder within the same build.
     */
    override fun getItemViewType(position: Int): Int {

        //Get the enum value for this position and use that to see which viewholder we load
        return items[position].type.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val task = items[position]

        // Each cast relies on RecyclerView handing over a holder created for this position's view
        // type; an entry whose type does not match its subclass would throw ClassCastException
        // here.
        when (task) {

            is DataItem.DeviationHeader -> (holder as DeviationHeaderHolder).bindView()
            is DataItem.DeviationItem -> (holder as DeviationItemHolder).bindView(task.schedule)
            is DataItem.DeviationAdd -> (holder as DeviationAddHolder).bindView()

            is DataItem.BaseHeader -> (holder as BaseHeaderHolder).bindView()
            is DataItem.BaseItem -> (holder as BaseItemHolder).bindView(task.schedule)
            is DataItem.BaseAdd -> (holder as BaseAddHolder).bindView()

            is DataItem.Help -> (holder as HelpHolder).bindView()
        }
    }

    fun update(data: ArrayList<DataItem>) {

        items = data
        // notifyDataSetChanged makes RecyclerView rebind every visible row, with no per-row change
        // animations.
        notifyDataSetChanged()
    }
}
