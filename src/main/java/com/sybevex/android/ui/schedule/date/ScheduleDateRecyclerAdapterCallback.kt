/*
 * User actions raised by schedule day rows, all sent to one listener.
 */
package com.sybevex.android.ui.schedule.date

interface ScheduleDateRecyclerAdapterCallback {
    fun didSelectTimePicker(type: DataItemType?)
    fun didToggleAbsence(absent: Boolean)
    fun didSelectCreateMessage()
    fun didSelectMessage(message: DataItem.Message)
}
