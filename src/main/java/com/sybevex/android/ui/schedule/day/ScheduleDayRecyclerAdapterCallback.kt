/*
 * Receives the row actions that the day schedule holders report.
 */
package com.sybevex.android.ui.schedule.day

interface ScheduleDayRecyclerAdapterCallback {

    fun didToggleAbsence(absent: Boolean)
    fun didSelectTimePicker(type: DataItemType)
    fun didSelectCreateMessage()
}
