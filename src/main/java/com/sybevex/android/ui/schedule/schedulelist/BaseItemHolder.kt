/*
 * Shows one base schedule as a date range and reports taps on it, with that schedule, to the list
 * callback. bindView stores the schedule for onClick, then turns its start and end dates, read as
 * yyyy-MM-dd text, into display strings through DateUtils. A missing end date is shown as the
 * resource text for an open future end.
 */
package com.sybevex.android.ui.schedule.schedulelist

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.common.DateUtils
import com.sybevex.android.network.jsonapi.models.schedule.BaseSchedule

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class BaseItemHolder(
    v: View,
    private val adapterCallback: ScheduleListRecyclerAdapterCallback
): RecyclerView.ViewHolder(v), View.OnClickListener {

    private val view = v
    /**
     * Null until the first bind, so a tap before binding sends nothing.
     */
    private var baseSchedule: BaseSchedule? = null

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

        baseSchedule?.let { it -> adapterCallback.didSelectBaseSchedule(it) }
    }

    fun bindView(schedule: BaseSchedule) {

        baseSchedule = schedule

        // 1. Start and end date
        val dateFormatSimple = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val dateFormatElegant = DateTimeFormatter.ofPattern("d LLL yyy")

        // When there is no start date this stays null, and the template below leaves it out.
        var startDateString: String? = null
        schedule.startDate?.let {
            // LocalDate.parse throws if the stored text does not match yyyy-MM-dd.
            val startDate = LocalDate.parse(it, dateFormatSimple)
            startDateString = DateUtils.dateString(startDate, dateFormatElegant)
        }

        var endDateString: String? = null
        schedule.endDate?.let {
            val endDate = LocalDate.parse(it, dateFormatSimple)
            endDateString = DateUtils.dateString(endDate, dateFormatElegant)
        } ?: kotlin.run {

            // Reached only when endDate is null, so an open-ended schedule reads as start date,
            // dash, then the future text.
            endDateString = itemView!!.context.getString(R.string.schedule_list_future)
        }

        // With neither date set, the row shows " - " followed by the future text.
        val scheduleString = "${startDateString ?: ""} - $endDateString"

        // 2. Update view
        val view =  view.findViewById<TextView>(R.id.schedule_list_base_text_view)
        view.text = scheduleString
    }

    // endregion
}
