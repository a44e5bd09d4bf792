/*
 * ScheduleDate maps one day of a child's schedule. childPresence and schoolOpenHours are embedded
 * attributes, while messages, next and prev are relationships. The URL methods pass their links to
 * Backend to move between days, and messages() resolves its list from this resource's own
 * document.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "schedule.dates")
class ScheduleDate : Resource() {

    @Json(name = "childPresence")
    var childPresence: ScheduleDateChildPresence? = null

    @Json(name = "date")
    var date: String? = null

    @Json(name = "messages")
    private var messages: HasMany<Resource>? = null

    /**
     * next and prev are never resolved to resources here; they only supply related links for
     * nextURL and prevURL.
     */
    @Json(name = "next")
    private var next: HasOne<Resource>? = null

    @Json(name = "prev")
    private var prev: HasOne<Resource>? = null

    @Json(name = "schoolOpenHours")
    var schoolOpenHours: SchoolOpenHours? = null

    fun nextURL(): String? {
        return Backend.getRelatedLink(next?.links)
    }

    fun prevURL(): String? {
        return Backend.getRelatedLink(prev?.links)
    }

    /**
     * Keeps only resolved resources of class Message, and returns an empty list when the
     * relationship is missing or unresolved.
     */
    fun messages(): List<Message> {
        return messages?.get(document)?.filterIsInstance<Message>() ?: arrayListOf()
    }

    fun messagesURL(): String? {
        return Backend.getRelatedLink(messages?.links)
    }

    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }
}
