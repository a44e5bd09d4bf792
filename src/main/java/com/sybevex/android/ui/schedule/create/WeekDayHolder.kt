/*
 * Binds one weekday row of the schedule creation list. It shows the day name and exactly one of
 * three layouts, chosen by the child's presence type for that day. bindView stores the Weekday in
 * a field that onClick reads later, so a tap on any of the three layouts reports the most recently
 * bound day to the adapter callback.
 */
package com.sybevex.android.ui.schedule.create

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.models.schedule.Weekday

import java.util.Locale

import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.TextStyle

class WeekDayHolder(v: View, private val adapterCallback: CreateScheduleRecyclerAdapterCallback) : RecyclerView.ViewHolder(v),
    View.OnClickListener {

    /**
     * Null until bindView runs, or when the bound item had no weekday. onClick ignores taps while
     * it is null.
     */
    private var weekday: Weekday? = null
    private val view: View

    init {
        view = v
        view.findViewById<ConstraintLayout>(R.id.unsetLayout).setOnClickListener(this)
        view.findViewById<ConstraintLayout>(R.id.absentLayout).setOnClickListener(this)
        view.findViewById<ConstraintLayout>(R.id.setLayout).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.unsetLayout -> weekday?.let { adapterCallback.didSelectDayPicker(it) }
            R.id.absentLayout -> weekday?.let { adapterCallback.didSelectDayPicker(it) }
            R.id.setLayout -> weekday?.let { adapterCallback.didSelectDayPicker(it) }
        }
    }

    fun bindView(weekdayDataItem: DataItem.Weekday) {
        val weekday = weekdayDataItem.weekday
        this.weekday = weekday
        // With no weekday, the method returns without changing any text or visibility in the row.
        if (weekday == null) {
            return
        }
        // DayOfWeek.of expects 1 for Monday through 7 for Sunday and throws for any other number.
        // For 3, the full localized name, such as Wednesday, is shown with its first letter
        // upper-cased.
        view.findViewById<TextView>(R.id.scheduleCreateWeekDayTextView).text = DayOfWeek.of(weekday.weekday).getDisplayName(TextStyle.FULL, Locale.getDefault()).capitalize()
        view.findViewById<TextView>(R.id.scheduleCreateUnsetTextView).text = itemView.context.getString(R.string.schedule_create_times_unset)
        view.findViewById<TextView>(R.id.scheduleCreateAbsentTextView).text = itemView.context.getString(R.string.schedule_create_times_absent)
        // The type is matched as a plain string. scheduled shows the time range, absent shows the
        // absent layout, and any other value, including unknown ones, falls through to the unset
        // layout.
        when (weekday.childPresence.type) {
            "scheduled" -> {
                view.findViewById<ConstraintLayout>(R.id.setLayout).visibility = View.VISIBLE
                view.findViewById<ConstraintLayout>(R.id.unsetLayout).visibility = View.INVISIBLE
                view.findViewById<ConstraintLayout>(R.id.absentLayout).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.scheduleCreateTimeFromTextView).text = weekday.childPresence.startTime
                view.findViewById<TextView>(R.id.scheduleCreateTimeToTextView).text = weekday.childPresence.endTime
            }
            "absent" -> {
                view.findViewById<ConstraintLayout>(R.id.setLayout).visibility = View.INVISIBLE
                view.findViewById<ConstraintLayout>(R.id.unsetLayout).visibility = View.INVISIBLE
                view.findViewById<ConstraintLayout>(R.id.absentLayout).visibility = View.VISIBLE
                // The times are cleared because holders are reused across rows and would otherwise
                // keep a previous day's times.
                view.findViewById<TextView>(R.id.scheduleCreateTimeFromTextView).text = ""
                view.findViewById<TextView>(R.id.scheduleCreateTimeToTextView).text = ""
            }
            else -> {
                view.findViewById<ConstraintLayout>(R.id.setLayout).visibility = View.INVISIBLE
                view.findViewById<ConstraintLayout>(R.id.unsetLayout).visibility = View.VISIBLE
                view.findViewById<ConstraintLayout>(R.id.absentLayout).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.scheduleCreateTimeFromTextView).text = ""
                view.findViewById<TextView>(R.id.scheduleCreateTimeToTextView).text = ""
            }
        }
    }
}
