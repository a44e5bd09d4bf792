/*
 * Distinguishes section header items from child rows in the picker.
 */
package com.sybevex.android.ui.schedule.childpicker

enum class ScheduleChildPickerDataRowType {
    HEADER, ROW
}
