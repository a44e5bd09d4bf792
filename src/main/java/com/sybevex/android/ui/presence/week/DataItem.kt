/*
 * Models the rows of the week presence list. Each subclass fixes its DataItemType in the
 * constructor call, so code can read the type without checking the subclass, and each carries only
 * the values its row needs.
 */
package com.sybevex.android.ui.presence.week

sealed class DataItem(val type: DataItemType) {

    class DataItemDay(val day: String) : DataItem(DataItemType.DAY)

    class DataItemChildName(val name: String) : DataItem(DataItemType.CHILD_NAME)

    class DataItemChildPresence(val presence: String, val startTime: String?, val endTime: String?)
        : DataItem(DataItemType.CHILD_PRESENCE)

    class DataItemCaption() : DataItem(DataItemType.CAPTION)

    class DataItemCount(val count: String) : DataItem(DataItemType.COUNT)
}
