package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent

/**
 * Reports the result of a single calendar event request, giving no failure details.
 */
interface CalendarEventCallback {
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
