/*
 * Holds a start or end date row, where a button shows the date and a label reflects the row kind.
 * For start rows the label also depends on whether the schedule being created is a base or a
 * deviation. bindView stores the row's DataItemType so that a later button tap reports which
 * picker to open.
 */
package com.sybevex.android.ui.schedule.create

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class DateHolder(
    v: View,
    private val adapterCallback: CreateScheduleRecyclerAdapterCallback
): RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v
    /**
     * This stays null until the first bindView, so taps before binding are ignored.
     */
    private var type: DataItemType? = null

    init {
        // The listener is set once, and recycled holders keep it. The current row kind therefore
        // comes from the type field.
        v.findViewById<Button>(R.id.scheduleCreateRVDateButton)
            .setOnClickListener(this)
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.scheduleCreateRVDateButton -> {
                type?.let {
                    adapterCallback.didSelectDatePicker(it)
                }
            }
        }
    }

    fun bindView(date: String, type: DataItemType, scheduleType: CreateScheduleActivity.ScheduleCreationType) {

        this.type = type

        if (type ==  DataItemType.DATE_START) {
            // If the creation type is neither base nor deviation, the label keeps whatever text it
            // already had.
            if (scheduleType.isBase()) {
                view.findViewById<TextView>(R.id.scheduleCreateRVDateTextView).text = itemView.context.getString(R.string.schedule_create_date_from)
            } else if (scheduleType.isDeviation()) {
                view.findViewById<TextView>(R.id.scheduleCreateRVDateTextView).text = itemView.context.getString(R.string.schedule_create_deviation_date_from)
            }
            view.findViewById<Button>(R.id.scheduleCreateRVDateButton).text = date
        }
        else if (type ==  DataItemType.DATE_END) {
            // The end label is the same for every creation type.
            view.findViewById<TextView>(R.id.scheduleCreateRVDateTextView).text = itemView.context.getString(R.string.schedule_create_date_to)
            view.findViewById<Button>(R.id.scheduleCreateRVDateButton).text = date
        }
    }
}
