/*
 * Shows one deviation schedule either as a list of weeks or as a date range, and reports taps on
 * it, with that schedule, to the list callback. Weeks take precedence: the dates are read only
 * when the weeks list is null or empty. Dates are parsed as yyyy-MM-dd text and formatted through
 * DateUtils, and a missing end date becomes the future text.
 */
package com.sybevex.android.ui.schedule.schedulelist

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.common.DateUtils
import com.sybevex.android.network.jsonapi.models.schedule.DeviationSchedule

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class DeviationItemHolder(
    v: View,
    private val adapterCallback: ScheduleListRecyclerAdapterCallback
): RecyclerView.ViewHolder(v), View.OnClickListener {

    private val view = v
    /**
     * Null until the first bind, so a tap before binding sends nothing.
     */
    private var deviationSchedule: DeviationSchedule? = null

    // -----------------------------------------------------------------------------
    // region View Lifecycle
    // -----------------------------------------------------------------------------

    init {
        v.setOnClickListener(this)
    }

    // endregion

    // -----------------------------------------------------------------------------
    // region View Lifecycle
    // -----------------------------------------------------------------------------

    override fun onClick(v: View) {

        deviationSchedule?.let { it -> adapterCallback.didSelectDeviationSchedule(it) }
    }

    fun bindView(schedule: DeviationSchedule) {

        deviationSchedule = schedule

        var scheduleString: String? = null

        // 1. Weeks
        if (!schedule.weeks.isNullOrEmpty()) {

            // joinToString uses its default comma-and-space separator, so weeks 3 and 4 give the
            // week label followed by "3, 4".
            scheduleString = itemView!!.context.getString(R.string.schedule_list_deviation_week) + " " + schedule.weeks?.joinToString()
        } else {
            // 2. Start and end date
            val dateFormatSimple = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            val dateFormatElegant = DateTimeFormatter.ofPattern("d LLL yyy")

            var startDateString: String? = null
            schedule.startDate?.let {
                // LocalDate.parse throws if the stored text does not match yyyy-MM-dd.
                val startDate = LocalDate.parse(it, dateFormatSimple)
                startDateString = DateUtils.dateString(startDate, dateFormatElegant)
            }

            // Without a start date the end date is not read and scheduleString stays null, so the
            // text view receives null.
            schedule.startDate?.let {

                var endDateString: String? = null
                schedule.endDate?.let {

                    val endDate = LocalDate.parse(it, dateFormatSimple)
                    endDateString = DateUtils.dateString(endDate, dateFormatElegant)
                }

                // An absent end date shows the future text, giving start date, dash, future text.
                if (endDateString == null) {
                    endDateString = itemView!!.context.getString(R.string.schedule_list_future)
                }

                scheduleString = "$startDateString - $endDateString"
            }
        }

        // 3. Update view
        val view =  view.findViewById<TextView>(R.id.schedule_list_deviation_text_view)
        view.text = scheduleString
    }

    // endregion
}
