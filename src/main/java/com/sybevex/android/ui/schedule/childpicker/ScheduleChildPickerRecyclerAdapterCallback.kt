/*
 * Receives the child a user taps in the picker list.
 */
package com.sybevex.android.ui.schedule.childpicker

import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild

interface ScheduleChildPickerRecyclerAdapterCallback {
    fun didSelectChild(child: ScheduleChild)
}
