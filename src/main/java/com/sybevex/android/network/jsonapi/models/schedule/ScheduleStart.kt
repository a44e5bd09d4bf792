/*
 * ScheduleStart maps the top-level schedule resource and gives its children resolved from its own
 * document, ordered by name, or an empty list.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "schedule")
class ScheduleStart : Resource() {

    @Json(name = "children")
    private var children: HasMany<ScheduleChild>? = null

    fun getChildren(): List<ScheduleChild> {
        return children?.let { it.get(document).sortedBy { child -> child.name } } ?: emptyList()
    }
}
