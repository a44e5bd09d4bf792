/*
 * Binds the header above the week rows, choosing its text from the schedule creation type.
 */
package com.sybevex.android.ui.schedule.create

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class WeekHeaderHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val view: View

    init {
        view = v
    }

    /**
     * A type that is neither base nor deviation leaves the header text unchanged.
     */
    fun bindView(scheduleType: CreateScheduleActivity.ScheduleCreationType) {
        if (scheduleType.isBase()) {
            view.findViewById<TextView>(R.id.scheduleCreateRVWeeHeaderTextView).text = itemView.context.getString(R.string.schedule_create_week_header)
        } else if (scheduleType.isDeviation()) {
            view.findViewById<TextView>(R.id.scheduleCreateRVWeeHeaderTextView).text = itemView.context.getString(R.string.schedule_create_deviation_week_header)
        }
    }
}
