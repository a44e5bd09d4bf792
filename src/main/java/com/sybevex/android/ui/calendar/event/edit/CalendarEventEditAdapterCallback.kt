/*
 * The events that the form rows raise: taps on the pickers and on delete, and every edit of the
 * title or description.
 */
package com.sybevex.android.ui.calendar.event.edit

interface CalendarEventEditAdapterCallback {
    fun didSelectDatePicker()
    fun didSelectCalendarPicker()
    fun didSelectDeleteEvent()
    fun didUpdateTitle(title: String)
    fun didUpdateDescription(description: String)
}
