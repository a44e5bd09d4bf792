/*
 * Row kinds whose ordinals serve as the day list's RecyclerView view types.
 */
package com.sybevex.android.ui.schedule.date

/* Data item type ------------------------------------------------------------------------------- */
enum class DataItemType {
    ABSENCE,
    START_TIME,
    END_TIME,
    MESSAGE_HEADER,
    MESSAGE
}
