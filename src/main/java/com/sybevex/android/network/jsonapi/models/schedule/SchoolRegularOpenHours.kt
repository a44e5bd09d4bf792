/*
 * Maps a JSON:API resource of type schools.regular-open-hours to its optional list of per-weekday
 * opening hours.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type="schools.regular-open-hours")
class SchoolRegularOpenHours: Resource() {

    @Json(name = "weekdays")
    var weekdays: List<WeekdayOpenHours>? = null
}
