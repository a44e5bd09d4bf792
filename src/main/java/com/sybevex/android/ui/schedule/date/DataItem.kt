package com.sybevex.android.ui.schedule.date

/* Data holder ---------------------------------------------------------------------------------- */
sealed class DataItem(
    val type: DataItemType
) {
    /* Absence ------------------------------------------------------------------------------- */
    class Absence(
        val childPresenceType: String?
    ) : DataItem(DataItemType.ABSENCE)
    /* Time ---------------------------------------------------------------------------------- */
    class Time(
        val childPresenceType: String?,
        timePickerType: DataItemType,
        val time: String
    ) : DataItem(timePickerType)
    /* Message header ------------------------------------------------------------------------ */
    class MessageHeader : DataItem(DataItemType.MESSAGE_HEADER)
    /* Message ------------------------------------------------------------------------------- */
    class Message(
        val objectId: String?,
        val message: String?,
        val sender: String?,
        val time: String?
    ) : DataItem(DataItemType.MESSAGE)
}
