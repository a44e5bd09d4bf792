/*
 * Lists the create-schedule row kinds. Their ordinals are used as view types, so reordering
 * changes those values.
 */
package com.sybevex.android.ui.schedule.create

enum class DataItemType {
    DATE_START,
    DATE_END,
    WEEKS,
    WEEK_HEADER,
    WEEKDAY,
    FOOTER,
}
