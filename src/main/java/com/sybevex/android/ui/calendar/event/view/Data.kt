/*
 * Row models for the event screen. Each subclass fixes its DataType at construction, which the
 * adapter uses as the view type. Each one also carries the nullable fields that its holder binds.
 */
package com.sybevex.android.ui.calendar.event.view

import com.sybevex.android.network.jsonapi.models.calendar.Calendar

sealed class Data(val type: DataType) {
    class ItemCalendarEventTitle(val title: String?) : Data(DataType.CALENDAR_EVENT_TITLE)
    class ItemCalendarEventDescription(val description: String?) : Data(DataType.CALENDAR_EVENT_DESCRIPTION)
    class ItemCalendarEventDate(val date: String?) : Data(DataType.CALENDAR_EVENT_DATE)
    class ItemCalendarEventCalendar(val calendars: ArrayList<Calendar>?) : Data(DataType.CALENDAR_EVENT_CALENDAR)
    class ItemCalendarEventInfo(val author: String?, val date: String?) : Data(DataType.CALENDAR_EVENT_INFO)
    class ItemDivider() : Data(DataType.DIVIDER)
    class ItemDividerShort() : Data(DataType.DIVIDER_SHORT)
}
