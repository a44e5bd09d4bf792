package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent

/**
 * Success delivers the event the backend created. Failure gives no details.
 */
interface CreateCalendarEventCallback {
    /**
     * Success
     * @param event The event
     */
    fun onSuccess(event: CalendarEvent)

    /**
     * Failure
     */
    fun onFailure()
}
