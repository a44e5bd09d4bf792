/*
 * JSON:API model for a calendar event with read-only text attributes and a to-many link to
 * Calendar resources. calendars() resolves that link against the resource's document, and canEdit
 * and canDelete share one write check over the resolved calendars.
 */
package com.sybevex.android.network.jsonapi.models.calendar

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "calendar.events")
class CalendarEvent : Resource() {

    @Json(name = "body")
    var body: String? = null
        private set

    /**
     * Unlike the other attributes, this one has a public setter.
     */
    @Json(name = "calendars")
    var calendars: HasMany<Calendar>? = null

    @Json(name = "date")
    var date: String? = null
        private set

    @Json(name = "title")
    var title: String? = null
        private set

    @Json(name = "updated")
    var updated: String? = null
        private set

    @Json(name = "updatedBy")
    var updatedBy: String? = null
        private set

    fun selfURL(): String? {
        return Backend.getSelfLink(this.links)
    }

    fun calendars(): List<Calendar> {
        // A null relationship gives an empty list, and filterIsInstance drops any resolved entry
        // that is not a Calendar.
        return calendars?.get(document)?.filterIsInstance<Calendar>() ?: emptyList()
    }

    fun canDelete(): Boolean {
        return hasWriteAcess()
    }

    fun canEdit(): Boolean {
        return hasWriteAcess()
    }

    // Writable only when every attached calendar is explicitly not read-only
    private fun hasWriteAcess(): Boolean {
        // With no calendars the loop never runs, so the event counts as writable. Flags [false,
        // null] return false, because null counts as read-only.
        for (c in calendars()) {
            if (c.isReadOnly != false) return false
        }
        return true
    }

}
