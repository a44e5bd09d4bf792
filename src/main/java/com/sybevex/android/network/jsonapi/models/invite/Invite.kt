/*
 * Maps a read-only "invites.invites" resource naming a group, its Parse id and the inviter.
 * Private setters leave these values to the JSON adapter, and selfURL hands the resource links to
 * Backend.
 */
package com.sybevex.android.network.jsonapi.models.invite

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "invites.invites")
class Invite() : Resource() {
    //Attributes
    @field:Json(name = "groupName")
    var groupName: String? = null
        private set

    /**
     * This id is a separate string from groupName, so code that acts on the invite should use the
     * id rather than the display name.
     */
    @field:Json(name = "groupParseId")
    var groupParseId: String? = null
        private set

    @field:Json(name = "invitedBy")
    var invitedBy: String? = null
        private set

    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }
}
