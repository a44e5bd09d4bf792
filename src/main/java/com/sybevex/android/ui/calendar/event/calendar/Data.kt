/*
 * Rows of the calendar picker list; each subclass fixes the DataType the adapter uses as view
 * type.
 */
package com.sybevex.android.ui.calendar.event.calendar

import com.sybevex.android.network.jsonapi.models.calendar.Calendar

sealed class Data(val type: DataType) {

    class ItemCalendar(val calendar: Calendar?, val selected: Boolean) : Data(DataType.CALENDAR)

    class ItemDivider : Data(DataType.DIVIDER)
}
