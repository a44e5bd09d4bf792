/*
 * ChildSchedule maps a child's schedule resource, which holds only relationships. The URL methods
 * pass each relationship's links to Backend to get its related link. baseSchedules and
 * deviationSchedules resolve the relationship against the document this resource was parsed from
 * and keep only entries of the expected class.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "schedule.schedules")
class ChildSchedule : Resource() {

    @Json(name = "baseSchedules")
    private var baseSchedules: HasMany<Resource>? = null

    @Json(name = "deviationSchedules")
    private var deviationSchedules: HasMany<Resource>? = null

    @Json(name = "schoolOpenHours")
    private var schoolOpenHours: HasOne<Resource>? = null

    fun baseSchedulesURL(): String? {
        return Backend.getRelatedLink(baseSchedules?.links)
    }

    fun deviationSchedulesURL(): String? {
        return Backend.getRelatedLink(deviationSchedules?.links)
    }

    fun schoolOpenHoursURL(): String? {
        return Backend.getRelatedLink(schoolOpenHours?.links)
    }

    /**
     * filterIsInstance drops resolved resources of any other class, and a missing relationship or
     * an unresolved result gives an empty list.
     */
    fun baseSchedules(): List<BaseSchedule> {
        return baseSchedules?.get(document)?.filterIsInstance<BaseSchedule>() ?: arrayListOf()
    }

    fun deviationSchedules(): List<DeviationSchedule> {
        return deviationSchedules?.get(document)?.filterIsInstance<DeviationSchedule>() ?: arrayListOf()
    }
}
