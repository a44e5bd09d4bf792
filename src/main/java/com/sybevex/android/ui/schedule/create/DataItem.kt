/*
 * Models each row of the create-schedule list. Every subclass fixes its own DataItemType except
 * Date, whose type is supplied so that one class serves both start and end dates.
 */
package com.sybevex.android.ui.schedule.create

sealed class DataItem ( val type: DataItemType ) {
    class Date (
        type: DataItemType,
        val date: String,
        val scheduleType: CreateScheduleActivity.ScheduleCreationType
    ): DataItem(type)

    class Weeks (val weeks: ArrayList<Int>): DataItem(
        DataItemType.WEEKS)

    class WeekHeader (val scheduleType: CreateScheduleActivity.ScheduleCreationType): DataItem(
        DataItemType.WEEK_HEADER)

    /**
     * The type is fully qualified because a plain Weekday here would mean this nested class.
     */
    class Weekday (val weekday: com.sybevex.android.network.jsonapi.models.schedule.Weekday): DataItem(
        DataItemType.WEEKDAY)

    class Footer: DataItem(
        DataItemType.FOOTER)
}
