package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild

/**
 * Result of fetching one schedule child. Failure gives no details.
 */
interface CallbackChild {
    /**
     * Called when child fetched successfully
     * @param child The child
     */
    @Throws(Exception::class)
    fun onSuccess(child: ScheduleChild)

    /**
     * Failed to fetch child
     */
    @Throws(Exception::class)
    fun onFailure()
}
