/*
 * The row kinds in the edit list. The adapter uses each constant's ordinal as the view type, so
 * their order sets the numbers.
 */
package com.sybevex.android.ui.calendar.event.edit

enum class DataType {
    CALENDAR_EVENT_TITLE,
    CALENDAR_EVENT_DESCRIPTION,
    CALENDAR_EVENT_DATE,
    CALENDAR_EVENT_CALENDAR,
    CALENDAR_EVENT_DELETE,
    DIVIDER,
    DIVIDER_SHORT,
    DIVIDER_SECTION
}
