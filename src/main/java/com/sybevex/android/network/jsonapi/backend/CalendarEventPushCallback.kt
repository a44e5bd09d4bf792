package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.network.jsonapi.models.calendar.Calendar
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent
import java.util.ArrayList

/**
 * Success delivers the calendar list together with the one event returned.
 */
interface CalendarEventPushCallback {
    /**
     * Success
     * @param calendars The list of calendars
     * @param event The event
     */
    fun onSuccess(calendars: ArrayList<Calendar>, event: CalendarEvent)

    /**
     * Failure
     */
    fun onFailure()
}
