/*
 * The row model for the edit list. Each subclass fixes the DataType that the adapter uses as its
 * view type, and carries the value its row displays, if any.
 */
package com.sybevex.android.ui.calendar.event.edit

import com.sybevex.android.network.jsonapi.models.calendar.Calendar

sealed class Data(val type: DataType){

    class ItemTitle(val title: String?): Data(DataType.CALENDAR_EVENT_TITLE)

    class ItemDescription(val description: String?): Data(DataType.CALENDAR_EVENT_DESCRIPTION)

    /**
     * Expected in "yyyy-MM-dd" form, which CalendarEventDateHolder parses. Null means today.
     */
    class ItemDate(val date: String?): Data(DataType.CALENDAR_EVENT_DATE)

    class ItemCalendar(val calendar: Calendar?): Data(DataType.CALENDAR_EVENT_CALENDAR)

    class ItemDelete(): Data(DataType.CALENDAR_EVENT_DELETE)

    class ItemDivider(): Data(DataType.DIVIDER)

    class ItemDividerShort(): Data(DataType.DIVIDER_SHORT)

    class ItemDividerSection(): Data(DataType.DIVIDER_SECTION)

}
