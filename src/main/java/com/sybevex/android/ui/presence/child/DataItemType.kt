/*
 * Row kinds; the adapter uses their ordinals as RecyclerView view types.
 */
package com.sybevex.android.ui.presence.child

enum class DataItemType {
    CHILD_STATUS,
    MESSAGE_HEADER,
    MESSAGE_ITEM,
    RELATIVE_HEADER,
    RELATIVE_ITEM,
    REPORT_ABSENT
}
