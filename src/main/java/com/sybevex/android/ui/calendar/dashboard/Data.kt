/*
 * Rows of the dashboard calendar list: section header titles, events and dividers, each tagged
 * with its DataType.
 */
package com.sybevex.android.ui.calendar.dashboard

import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent

sealed class Data(val type: DataType) {

    class ItemCalendarHeader(val title: String) : Data(DataType.CALENDAR_HEADER)

    class ItemCalendarEvent(val event: CalendarEvent) : Data(DataType.CALENDAR_EVENT)

    class ItemDivider : Data(DataType.DIVIDER)
}
