/*
 * Lets the schedule list report taps: a chosen base or deviation schedule, or a request to add
 * either kind.
 */
package com.sybevex.android.ui.schedule.schedulelist

import com.sybevex.android.network.jsonapi.models.schedule.BaseSchedule
import com.sybevex.android.network.jsonapi.models.schedule.DeviationSchedule

interface ScheduleListRecyclerAdapterCallback {

    fun didSelectBaseSchedule(schedule: BaseSchedule)
    fun didSelectDeviationSchedule(schedule: DeviationSchedule)
    fun didSelectAddBaseSchedule()
    fun didSelectAddDeviationSchedule()
}
