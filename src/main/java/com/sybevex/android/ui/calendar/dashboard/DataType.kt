/*
 * Kinds of row in the dashboard calendar list, one per Data subclass.
 */
package com.sybevex.android.ui.calendar.dashboard

enum class DataType {
    CALENDAR_HEADER,
    CALENDAR_EVENT,
    DIVIDER
}
