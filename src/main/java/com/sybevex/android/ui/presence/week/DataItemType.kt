/*
 * Row kinds for the week list, one for each DataItem subclass.
 */
package com.sybevex.android.ui.presence.week

enum class DataItemType {
    DAY,
    CHILD_NAME,
    CHILD_PRESENCE,
    CAPTION,
    COUNT,
}
