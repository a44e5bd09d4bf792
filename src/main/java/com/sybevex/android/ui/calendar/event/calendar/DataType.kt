/*
 * Row kinds of the picker list, whose ordinals serve as RecyclerView view types.
 */
package com.sybevex.android.ui.calendar.event.calendar

enum class DataType {
    CALENDAR,
    DIVIDER
}
