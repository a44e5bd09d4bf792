/*
 * Shows one start or end time row of the day schedule and, when tapped, asks the callback to open
 * the time picker for that row's type. bindView has to run before any click: it stores the type
 * that onClick reads and is the only place the click listener is attached. A child presence of
 * "absent" makes the row inert and greys its label and arrow.
 */
package com.sybevex.android.ui.schedule.day

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class TimeHolder(
    v: View,
    private var adapterCallback: ScheduleDayRecyclerAdapterCallback
): RecyclerView.ViewHolder(v), View.OnClickListener {

    private val view = v
    /**
     * Set on every bind; onClick cannot reach it unset because the listener is attached only
     * inside bindView, after this assignment.
     */
    private  lateinit var timePickerType: DataItemType

    // -----------------------------------------------------------------------------
    // region View Lifecycle
    // -----------------------------------------------------------------------------

    override fun onClick(v: View) {

        adapterCallback.didSelectTimePicker(timePickerType)
    }

    fun bindView(timePickerType: DataItemType, time: String?, childPresenceType: String?) {

        val context = itemView!!.context
        this.timePickerType = timePickerType

        // Types other than START_TIME and END_TIME leave the label text as it was.
        if (timePickerType == DataItemType.START_TIME) {
            val label =  view.findViewById<TextView>(R.id.timeLabelTextView)
            label.text = context.getString(R.string.schedule_day_time_start)

        } else if (timePickerType == DataItemType.END_TIME) {
            val label =  view.findViewById<TextView>(R.id.timeLabelTextView)
            label.text = context.getString(R.string.schedule_day_time_end)
        }

        val timeValueTextView =  view.findViewById<TextView>(R.id.timeValueTextView)
        timeValueTextView.text = time

        // Each branch sets both the listener and the colours, because a recycled holder may still
        // carry the look of an absent row bound earlier.
        when(childPresenceType) {
            "absent" -> {
                // Removing the listener keeps taps on an absent day from opening the time picker.
                view.setOnClickListener(null)

                val colorDisabled = ContextCompat.getColor(context, R.color.grey_background)
                val timeLabelTextView = view.findViewById<TextView>(R.id.timeLabelTextView)
                timeLabelTextView.setTextColor(colorDisabled)

                val arrowImageView = view.findViewById<ImageView>(R.id.arrowImageView)
                arrowImageView.setColorFilter(colorDisabled)
            }

            "scheduled" -> {
                view.setOnClickListener(this)

                val colorBlack = ContextCompat.getColor(context, R.color.black)
                val timeLabelTextView = view.findViewById<TextView>(R.id.timeLabelTextView)
                timeLabelTextView.setTextColor(colorBlack)

                val colorAccent = ContextCompat.getColor(context, R.color.accent)
                val arrowImageView = view.findViewById<ImageView>(R.id.arrowImageView)
                arrowImageView.setColorFilter(colorAccent)
            }

            else -> {
                // Any other presence value, null included, styles the row the same way as a
                // scheduled one.
                view.setOnClickListener(this)

                val colorBlack = ContextCompat.getColor(context, R.color.black)
                val timeLabelTextView = view.findViewById<TextView>(R.id.timeLabelTextView)
                timeLabelTextView.setTextColor(colorBlack)

                val colorAccent = ContextCompat.getColor(context, R.color.accent)
                val arrowImageView = view.findViewById<ImageView>(R.id.arrowImageView)
                arrowImageView.setColorFilter(colorAccent)
            }
        }
    }

    // endregion
}
