/*
 * Receives a list of calendar events on success, or a failure with no details.
 */
package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent
import java.util.ArrayList

interface CalendarEventsCallback {
    /**
     * Success
     * @param events The events
     */
    fun onSuccess(events: ArrayList<CalendarEvent>)

    /**
     * Failure
     */
    fun onFailure()
}
