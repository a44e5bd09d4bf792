/*
 * Shows the row that adds a deviation schedule and reports its taps to the list callback; the row
 * carries no data, so binding only sets its fixed label.
 */
package com.sybevex.android.ui.schedule.schedulelist

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class DeviationAddHolder(v: View,
                         private val adapterCallback: ScheduleListRecyclerAdapterCallback
): RecyclerView.ViewHolder(v), View.OnClickListener {

    private val view = v

    // -----------------------------------------------------------------------------
    // region View Lifecycle
    // -----------------------------------------------------------------------------

    init {
        // Attached once here rather than in bindView, since the tap action is the same on every
        // bind.
        v.setOnClickListener(this)
    }

    // endregion

    // -----------------------------------------------------------------------------
    // region View Lifecycle
    // -----------------------------------------------------------------------------

    override fun onClick(v: View) {

        // No item is passed, because this row stands for creating a new deviation schedule.
        adapterCallback.didSelectAddDeviationSchedule()
    }

    fun bindView() {

        val view =  view.findViewById<TextView>(R.id.scheduleListRVAddTextView)
        view.text = itemView!!.context.getString(R.string.schedule_list_deviations_add)
    }

    // endregion
}
