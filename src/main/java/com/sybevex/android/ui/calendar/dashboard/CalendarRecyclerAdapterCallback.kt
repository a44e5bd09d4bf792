/*
 * Lets event rows report the tapped event to their host.
 */
package com.sybevex.android.ui.calendar.dashboard

import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent

interface CalendarRecyclerAdapterCallback {

    fun didSelectEvent(event: CalendarEvent)
}
