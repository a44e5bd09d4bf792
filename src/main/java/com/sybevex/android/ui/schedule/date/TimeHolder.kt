/*
 * Binds a start or end time row and reports taps as a time picker request. bindView stores the row
 * type, sets the label and time text, and then uses the presence type to choose between a
 * clickable style and a greyed style with no click listener. onClick passes the stored type to
 * didSelectTimePicker, so the type has to be stored before the row becomes clickable.
 */
package com.sybevex.android.ui.schedule.date

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class TimeHolder(
    v: View,
    // Adapter callback
    private val adapterCallback: ScheduleDateRecyclerAdapterCallback
) : RecyclerView.ViewHolder(v), View.OnClickListener {

    // Time picker type
    private var timePickerType: DataItemType? = null

    // View
    private val view = v

    /* Listener overrides ----------------------------------------------------------------------- */
    override fun onClick(v: View?) {
        // timePickerType is null until the first bindView, but the listener is attached only
        // inside bindView, after the type is stored, so taps report the bound row's type.
        adapterCallback.didSelectTimePicker(timePickerType)
    }

    /* Bind view -------------------------------------------------------------------------------- */
    fun bindView(timePickerType: DataItemType, time: String, childPresenceType: String?) {

        // Context
        val context = itemView.context

        // Assign variable
        this.timePickerType = timePickerType

        // Label
        if (timePickerType == DataItemType.START_TIME) {
            // Any other type leaves the label text untouched, so a recycled view would keep the
            // label from its earlier row.
            view.findViewById<TextView>(R.id.timeLabelTextView)
                .text = context.getString(R.string.schedule_day_time_start)
        } else if (timePickerType == DataItemType.END_TIME) {
            view.findViewById<TextView>(R.id.timeLabelTextView)
                .text = context.getString(R.string.schedule_day_time_end)
        }

        // Time
        view.findViewById<TextView>(R.id.timeValueTextView).text = time

        // If presence type exists
        if (childPresenceType != null) {
            // Only the exact value "absent" disables the row; "scheduled", any other string and
            // null all give the same clickable style.
            when (childPresenceType) {
                // Absent
                "absent" -> {
                    // With the listener removed, absent rows ignore taps, and the label and arrow
                    // both take the grey background colour so the row looks inactive.
                    view.setOnClickListener(null)
                    val greyBackground = ContextCompat.getColor(context, R.color.grey_background)
                    view.findViewById<TextView>(R.id.timeLabelTextView).setTextColor(greyBackground)
                    view.findViewById<ImageView>(R.id.arrowImageView).setColorFilter(greyBackground)
                }
                // Scheduled
                "scheduled" -> {
                    // Each enabled branch sets the listener and both colours again, because a
                    // recycled holder may still have the greyed, unclickable state of an earlier
                    // absent row.
                    view.setOnClickListener(this)
                    val black = ContextCompat.getColor(context, R.color.black)
                    view.findViewById<TextView>(R.id.timeLabelTextView).setTextColor(black)
                    val accent = ContextCompat.getColor(context, R.color.accent)
                    view.findViewById<ImageView>(R.id.arrowImageView).setColorFilter(accent)
                }
                // Default to SCHEDULED style
                else -> {
                    view.setOnClickListener(this)
                    val black = ContextCompat.getColor(context, R.color.black)
                    view.findViewById<TextView>(R.id.timeLabelTextView).setTextColor(black)
                    val accent = ContextCompat.getColor(context, R.color.accent)
                    view.findViewById<ImageView>(R.id.arrowImageView).setColorFilter(accent)
                }
            }
        }
        // No presence type
        else {
            view.setOnClickListener(this)
            val black = ContextCompat.getColor(context, R.color.black)
            view.findViewById<TextView>(R.id.timeLabelTextView).setTextColor(black)
            val accent = ContextCompat.getColor(context, R.color.accent)
            view.findViewById<ImageView>(R.id.arrowImageView).setColorFilter(accent)
        }

    }

}
