/*
 * Row kinds; the adapter uses each ordinal as a RecyclerView view type.
 */
package com.sybevex.android.ui.calendar.event.view

enum class DataType {
    CALENDAR_EVENT_TITLE,
    CALENDAR_EVENT_DESCRIPTION,
    CALENDAR_EVENT_DATE,
    CALENDAR_EVENT_CALENDAR,
    CALENDAR_EVENT_INFO,
    DIVIDER,
    DIVIDER_SHORT
}
