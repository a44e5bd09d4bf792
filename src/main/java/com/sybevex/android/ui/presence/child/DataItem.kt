/*
 * One row of the child presence list. Each subclass fixes its DataItemType, which the adapter
 * turns into a view type to choose the layout and holder. The header and report-absent rows carry
 * no data.
 */
package com.sybevex.android.ui.presence.child

import com.sybevex.android.network.jsonapi.models.presence.Child
import com.sybevex.android.network.jsonapi.models.schedule.Relative

sealed class DataItem constructor(val type: DataItemType) {
    class ChildStatus(val child: Child) : DataItem(DataItemType.CHILD_STATUS)
    class MessageHeader : DataItem(DataItemType.MESSAGE_HEADER)
    /**
     * All fields may be null. MessageHolder shows message and sender, and parses time as ISO
     * offset date-time text.
     */
    class MessageItem(
        val objectId: String?,
        val message: String?,
        val sender: String?,
        val time: String?,
    ) : DataItem(DataItemType.MESSAGE_ITEM)
    class ReportAbsent : DataItem(DataItemType.REPORT_ABSENT)
    class RelativeHeader : DataItem(DataItemType.RELATIVE_HEADER)
    class RelativeItem(
        val relative: Relative
    ) : DataItem(DataItemType.RELATIVE_ITEM)
}
