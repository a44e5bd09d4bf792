/*
 * JSON:API model for a calendar whose attributes can only be set during deserialization, because
 * the setters are private. selfURL passes the resource links to Backend to get the self link.
 */
package com.sybevex.android.network.jsonapi.models.calendar

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "calendar.calendars")
class Calendar : Resource() {

    @Json(name = "calendarType")
    var calendarType: String? = null
      private set

    @Json(name = "color")
    var color: String? = null
      private set

    /**
     * Nullable. CalendarEvent treats null the same as read-only when it decides write access.
     */
    @Json(name = "isReadOnly")
    var isReadOnly: Boolean? = null
        private set

    @Json(name = "name")
    var name: String? = null
        private set

    fun selfURL(): String? {
        return Backend.getSelfLink(this.links)
    }

}
