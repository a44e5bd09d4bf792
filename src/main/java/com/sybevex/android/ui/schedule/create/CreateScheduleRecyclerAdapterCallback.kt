/*
 * Callbacks by which create-schedule rows report date and weekday picker taps and entered
 * week-number lists.
 */
package com.sybevex.android.ui.schedule.create

import com.sybevex.android.network.jsonapi.models.schedule.Weekday

interface CreateScheduleRecyclerAdapterCallback {
    fun didSelectDatePicker(type: DataItemType)
    fun didSelectDayPicker(weekday: Weekday)
    fun didEnterWeeks(weeks: List<Int>)
    fun didEnterPartialWeeks(weeks: List<Int>)
}
