/*
 * Models each list entry as one of four subclasses, each fixing its own type tag; only rows and
 * headers carry data.
 */
package com.sybevex.android.ui.schedule.childschedule

sealed class DataItem(val type: DataItemType) {
    class DataItemRow(val date: DateInfo): DataItem(DataItemType.ROW)
    class DataItemHeader(val month: String, val week: Int): DataItem(DataItemType.HEADER)
    class DataItemEdit: DataItem(DataItemType.EDIT)
    class DataItemLoading: DataItem(DataItemType.LOADING)
}
