/*
 * Lets calendar rows report a tap on their calendar to the screen that owns the list.
 */
package com.sybevex.android.ui.calendar.event.calendar

import com.sybevex.android.network.jsonapi.models.calendar.Calendar

interface CalendarPickerAdapterCallback {
    fun didSelectCalendar(calendar: Calendar)
}
