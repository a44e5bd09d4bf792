/*
 * Outgoing "invites.create-by-email" resource, built by code before it is serialized, unlike the
 * read-only models.
 */
package com.sybevex.android.network.jsonapi.models.invite

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "invites.create-by-email")
class InviteByEmail() : Resource() {

    /**
     * Secondary constructor that fills both attributes; the no-argument constructor leaves them
     * null for the JSON adapter.
     */
    constructor(email: String, groupParseId: String) : this() {
        this.email = email
        this.groupParseId = groupParseId
    }

    //Attributes
    @field:Json(name = "email")
    var email: String? = null

    @field:Json(name = "groupParseId")
    var groupParseId: String? = null
}
