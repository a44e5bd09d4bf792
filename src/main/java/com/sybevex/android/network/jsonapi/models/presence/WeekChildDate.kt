/*
 * WeekChildDate holds one child's presence on one day; Week groups these by childId to build its
 * display sections.
 */
package com.sybevex.android.network.jsonapi.models.presence

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "presence.weekly-overview.child-dates")
class WeekChildDate : Resource() {

    @Json(name = "childId")
    var childId: String? = null
        private set

    /**
     * Text in yyyy-MM-dd form, which Week parses both to sort entries and to build the LocalDate.
     */
    @Json(name = "date")
    var date: String? = null
        private set

    @Json(name = "endTime")
    var endTime: String? = null
        private set

    @Json(name = "name")
    var name: String? = null
        private set

    @Json(name = "startTime")
    var startTime: String? = null
        private set

    /**
     * When this is null, Week leaves the entry out of the child's presence list.
     */
    @Json(name = "status")
    var status: String? = null
        private set
}
