/*
 * BaseSchedule maps one base schedule resource for a child: a date range, the weekdays it covers
 * and whether it has passed. ChildSchedule resolves these from its baseSchedules relationship, and
 * selfURL passes the resource's own links to Backend.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "schedule.base-schedules")
class BaseSchedule : Resource() {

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

    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }
}
