/*
 * Lists the row kinds that a DataItem can carry.
 */
package com.sybevex.android.ui.schedule.day

enum class DataItemType {
    ABSENCE,
    START_TIME,
    END_TIME,

    MESSAGE_HEADER,
    MESSAGE
}
