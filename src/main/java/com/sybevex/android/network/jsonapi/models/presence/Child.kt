/*
 * Maps a "presence.children" resource: a child's name, image, presence state and display times,
 * plus message and relative relationships. Each relationship getter resolves resources against the
 * owning document and sorts them. Its URL method passes that relationship's links to Backend. The
 * companion constants are the presence values that Department matches when it splits children into
 * groups.
 */
package com.sybevex.android.network.jsonapi.models.presence

import com.sybevex.android.common.DateUtils
import com.sybevex.android.network.jsonapi.backend.Backend
import com.sybevex.android.network.jsonapi.models.schedule.Message
import com.sybevex.android.network.jsonapi.models.schedule.Relative
import com.squareup.moshi.Json

import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "presence.children")
class Child : Resource() {
    //Attributes
    @field:Json(name = "name")
    var name: String? = null

    @field:Json(name = "image")
    var image: String? = null

    /**
     * Expected to hold one of the API_PRESENCE_* constants; any other value keeps the child out of
     * all three Department lists.
     */
    @field:Json(name = "presence")
    var presence: String? = null

    @field:Json(name = "displayTime")
    var displayTime: String? = null

    @field:Json(name = "checkInDisplayTime")
    var checkInDisplayTime: String? = null

    @field:Json(name = "checkOutDisplayTime")
    var checkOutDisplayTime: String? = null

    //Links
    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }

    //Relationships
    @field:Json(name = "messages")
    var messages: HasMany<Message>? = null

    fun messagesURL(): String? {
        return Backend.getRelatedLink(messages?.links)
    }

    /**
     * Resolves the related Message resources from this resource's document and sorts them with
     * DateUtils.MessageDateComparator; returns an empty list when the relationship is null.
     */
    fun getMessages(): List<Message> {
        val messages = messages?.get(document)?.sortedWith(DateUtils.MessageDateComparator()) ?: emptyList()
        return messages
    }

    //Relationships
    @field:Json(name = "relatives")
    var relatives: HasMany<Relative>? = null

    /**
     * Sorted by name using Kotlin's compareBy, which places relatives with a null name before all
     * named ones; an empty list replaces a missing relationship.
     */
    fun getRelatives(): List<Relative> {
        return relatives?.get(document)?.sortedWith(compareBy{ it.name}) ?: emptyList()
    }

    /**
     * Passes null links to Backend when the relationship is missing, so the result may be null.
     */
    fun relativesURL(): String? {
        return Backend.getRelatedLink(relatives?.links)
    }

    /**
     * Exact strings compared with presence; for example "checked-out" lands a child in
     * Department.notPresentChildren.
     */
    companion object {
        const val API_PRESENCE_SCHEDULED = "scheduled"
        const val API_PRESENCE_CHECKED_IN = "checked-in"
        const val API_PRESENCE_CHECKED_OUT = "checked-out"
        const val API_PRESENCE_ABSENT = "absent"
    }
}
