package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.network.jsonapi.models.calendar.Calendar
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent
import java.util.ArrayList

/**
 * Success delivers calendars and their events in two separate lists.
 */
interface CalendarInfoCallback {
    /**
     * Success
     * @param calendars The calendars
     * @param event The events
     */
    fun onSuccess(calendars: ArrayList<Calendar>, event: ArrayList<CalendarEvent>)

    /**
     * Failure
     */
    fun onFailure()
}
