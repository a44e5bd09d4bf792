/*
 * Binds one schedule day to a list row and passes its button taps to the adapter callback.
 * bindView first stores the DateInfo and fills the texts. It then decides which of these are
 * visible: the time block, the absent label, the closed label and the two buttons. onClick reads
 * the stored date, so taps made before the first bind do nothing. Holders are reused, so every
 * branch sets all five visibilities and no state is left over from an earlier day.
 */
package com.sybevex.android.ui.schedule.childschedule

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R

class DateHolder(v: View, private var adapterCallback: ScheduleChildScheduleRecyclerAdapterCallback): RecyclerView.ViewHolder(v),
    View.OnClickListener {

    private var view: View = v
    /**
     * Null until bindView runs. Each rebind replaces it, so a click always reports the date that
     * was bound last.
     */
    private var date: DateInfo? = null

    init {
        v.findViewById<Button>(R.id.infoButton).setOnClickListener(this)
        v.findViewById<Button>(R.id.editButton).setOnClickListener(this)
    }

    override fun onClick(v: View) {

        // Both buttons share this listener. The view id decides which callback gets the bound
        // date.
        when (v.id) {
            R.id.editButton -> {
                date.let {
                    if (it != null)
                        adapterCallback.didSelectDate(it)
                }
            }
            R.id.infoButton -> {
                date.let {
                    if (it != null)
                        adapterCallback.didSelectInfo(date = it)
                }
            }
        }

    }

    fun bindView(date: DateInfo) {
        this.date = date
        // dayString pads single-digit days, so day 5 shows as 05.
        view.findViewById<TextView>(R.id.dayNumberTextView).text = date.dayString()
        view.findViewById<TextView>(R.id.absentTextView).text = itemView.context.getString(R.string.schedule_child_schedule_absent)
        view.findViewById<TextView>(R.id.dashTextView).text = itemView.context.getString(R.string.schedule_child_schedule_dash)
        view.findViewById<TextView>(R.id.closedTextView).text = itemView.context.getString(R.string.schedule_child_schedule_closed)
        view.findViewById<Button>(R.id.infoButton).text = itemView.context.getString(R.string.schedule_child_schedule_date_info_button)
        view.findViewById<Button>(R.id.editButton).text = itemView.context.getString(R.string.schedule_child_schedule_date_edit_button)

        // Either time falls back to a dash when there is no childPresence or its time is null.
        view.findViewById<TextView>(R.id.startTimeTextView).text = date.date.childPresence?.startTime ?: "-"
        view.findViewById<TextView>(R.id.endTimeTextView).text = date.date.childPresence?.endTime ?: "-"

        // Closed takes priority over any presence type. Only the closed label and the info button
        // stay visible, and editing is hidden. INVISIBLE keeps each hidden view's space, so the
        // row layout keeps its size.
        if (date.date.schoolOpenHours?.isClosed == true) {
            view.findViewById<ConstraintLayout>(R.id.timeLayout).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.absentTextView).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.closedTextView).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.editButton).visibility = View.INVISIBLE
            view.findViewById<Button>(R.id.infoButton).visibility = View.VISIBLE
        } else {
            // Only the closed case shows the info button. Each presence branch keeps edit visible
            // and hides info.
            when (date.date.childPresence?.type) {
                "scheduled" -> {
                    view.findViewById<ConstraintLayout>(R.id.timeLayout).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.absentTextView).visibility = View.INVISIBLE
                    view.findViewById<TextView>(R.id.closedTextView).visibility = View.INVISIBLE
                    view.findViewById<Button>(R.id.editButton).visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.infoButton).visibility = View.INVISIBLE
                }
                "absent" -> {
                    view.findViewById<ConstraintLayout>(R.id.timeLayout).visibility = View.INVISIBLE
                    view.findViewById<TextView>(R.id.absentTextView).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.closedTextView).visibility = View.INVISIBLE
                    view.findViewById<Button>(R.id.editButton).visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.infoButton).visibility = View.INVISIBLE
                }
                else -> {
                    view.findViewById<ConstraintLayout>(R.id.timeLayout).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.absentTextView).visibility = View.INVISIBLE
                    view.findViewById<TextView>(R.id.closedTextView).visibility = View.INVISIBLE
                    view.findViewById<Button>(R.id.editButton).visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.infoButton).visibility = View.INVISIBLE
                }
            }
        }

    }

}
