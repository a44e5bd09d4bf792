package com.sybevex.android.network.jsonapi.models.schedule

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * A caregiver message about a child or a date. created is an ISO date-time.
 */
@JsonApi(type = "schedule.messages")
class Message : Resource() {

    @field:Json(name = "message")
    var message: String? = null

    @field:Json(name = "author")
    var author: String? = null

    @field:Json(name = "created")
    var created: String? = null

    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }
}
