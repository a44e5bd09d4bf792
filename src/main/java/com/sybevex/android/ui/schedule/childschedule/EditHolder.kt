/*
 * Shows the edit-schedule entry. A tap on the entry's root view calls didSelectEditSchedule, which
 * carries no date.
 */
package com.sybevex.android.ui.schedule.childschedule

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R

class EditHolder(v: View, private var adapterCallback: ScheduleChildScheduleRecyclerAdapterCallback): RecyclerView.ViewHolder(v),
    View.OnClickListener {

    private var view: View = v

    init {
        // The listener is set on the root view passed in, not on editScheduleBtn itself.
        v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        adapterCallback.didSelectEditSchedule()
    }

    fun bindView() {
        view.findViewById<Button>(R.id.editScheduleBtn).text = itemView.context.getString(R.string.schedule_child_schedule_edit_button)
    }

}
