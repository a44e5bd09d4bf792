package com.sybevex.android.ui.schedule.childpicker

import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild

/**
 * A HEADER item sets only title; a ROW item sets only child.
 */
class ScheduleChildPickerDataItem(
    /** The type of item, either a header or a row */
    val type : ScheduleChildPickerDataRowType,

    /** The title for the header */
    val title : Int?,

    /** The child for the row */
    val child: ScheduleChild?
)
