/*
 * Receives a list of calendars on success, or a failure carrying no details.
 */
package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.network.jsonapi.models.calendar.Calendar
import java.util.ArrayList

interface CalendarsCallback {
    /**
     * Success
     * @param calendars The calendars
     */
    fun onSuccess(calendars: ArrayList<Calendar>)

    /**
     * Failure
     */
    fun onFailure()
}
