/*
 * Maps an "invites.url" resource carrying one url string, which only the JSON adapter sets;
 * selfURL passes the resource links to Backend.
 */
package com.sybevex.android.network.jsonapi.models.invite

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "invites.url")
class InviteUrl() : Resource() {
    //Attributes
    @field:Json(name = "url")
    var url: String? = null
        private set

    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }

}
