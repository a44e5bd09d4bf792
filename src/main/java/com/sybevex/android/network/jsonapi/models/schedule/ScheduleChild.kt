/*
 * Maps a JSON:API schedule child: name and image are plain attributes, while the dates, schedules
 * and messages relationships stay private and are exposed only as URLs read from each
 * relationship's links through Backend.getRelatedLink.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * A child whose schedule the user can see. Dates, schedules and messages are only read for their
 * related links.
 */
@JsonApi(type = "schedule.children")
class ScheduleChild : Resource() {

    @field:Json(name = "name")
    var name: String? = null

    @field:Json(name = "image")
    var image: String? = null

    @field:Json(name = "dates")
    private var dates: HasMany<Resource>? = null

    @field:Json(name = "schedules")
    private var schedules: HasMany<Resource>? = null

    @field:Json(name = "messages")
    private var messages: HasMany<Resource>? = null

    /**
     * When the response had no dates relationship, null links are passed on to
     * Backend.getRelatedLink.
     */
    fun datesURL(): String {
        return Backend.getRelatedLink(dates?.links)
    }

    fun schedulesURL(): String {
        return Backend.getRelatedLink(schedules?.links)
    }

    fun messagesURL(): String? {
        return Backend.getRelatedLink(messages?.links)
    }
}
