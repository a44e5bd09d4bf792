/*
 * DeviationSchedule maps a schedule that differs from the base one, with the same fields as
 * BaseSchedule plus a list of week numbers. ChildSchedule resolves it from its deviationSchedules
 * relationship.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "schedule.deviation-schedules")
class DeviationSchedule : Resource() {

    @Json(name = "childName")
    var childName: String? = null

    @Json(name = "endDate")
    var endDate: String? = null

    @Json(name = "hasPassed")
    var hasPassed: Boolean = false

    @Json(name = "startDate")
    var startDate: String? = null

    @Json(name = "weekdays")
    var weekdays: List<Weekday>? = null

    /**
     * Week numbers, kept as plain integers exactly as received.
     */
    @Json(name = "weeks")
    var weeks: List<Int>? = null

    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }
}
