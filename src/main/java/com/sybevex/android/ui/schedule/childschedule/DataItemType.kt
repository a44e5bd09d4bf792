/*
 * Tags the four kinds of list entry that DataItem subclasses report.
 */
package com.sybevex.android.ui.schedule.childschedule

enum class DataItemType {
    EDIT,
    HEADER,
    ROW,
    LOADING
}
