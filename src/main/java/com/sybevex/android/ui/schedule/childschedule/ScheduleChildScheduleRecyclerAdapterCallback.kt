/*
 * Callbacks through which child schedule rows report taps on editing, dates and date info.
 */
package com.sybevex.android.ui.schedule.childschedule

interface ScheduleChildScheduleRecyclerAdapterCallback {
    fun didSelectEditSchedule()
    fun didSelectDate(date: DateInfo)
    fun didSelectInfo(date: DateInfo)
}
