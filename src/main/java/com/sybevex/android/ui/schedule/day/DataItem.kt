/*
 * Defines the row models for the day list. Each carries a DataItemType that can be used to pick a
 * row layout.
 */
package com.sybevex.android.ui.schedule.day

sealed class DataItem(val type: DataItemType) {

    class Absence(val childPresenceType: String?): DataItem(DataItemType.ABSENCE)
    /**
     * The caller supplies the type, so one class serves both start and end time rows.
     */
    class Time(val childPresenceType: String?, timePickerType: DataItemType, val time: String): DataItem(timePickerType)

    class MessageHeader(): DataItem(DataItemType.MESSAGE_HEADER)
    class Message(val message: String?): DataItem(DataItemType.MESSAGE)
}
