/*
 * JSON:API model for a user. Moshi fills the profile attributes by their JSON names, outside code
 * can only read them, and selfURL hands the resource links to Backend to pick the self link.
 */
package com.sybevex.android.network.jsonapi.models.feed

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "common.users")
class CommonUser : Resource() {

    @Json(name = "created")
    var created: String? = null
        private set

    @Json(name = "email")
    var email: String? = null
        private set

    @Json(name = "image")
    var image: String? = null
        private set

    @Json(name = "lastActive")
    var lastActive: String? = null
        private set

    @Json(name = "name")
    var name: String? = null
        private set

    fun selfURL(): String? {
        return Backend.getSelfLink(this.links)
    }

}
