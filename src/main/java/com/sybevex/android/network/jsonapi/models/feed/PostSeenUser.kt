/*
 * JSON:API model for a user's seen status on a feed post, with the same nullable fields as
 * DataPostSeenUser. The setters are private, so callers can only read the values.
 */
package com.sybevex.android.network.jsonapi.models.feed

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "feed.post-seens")
class PostSeenUser : Resource() {
    /**
     * Stays null when the payload leaves out this attribute, which is not the same as false.
     */
    @Json(name = "hasSeenPost")
    var hasSeenPost: Boolean? = null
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
    @Json(name = "parseId")
    var parseId: String? = null
        private set
    @Json(name = "roles")
    var roles: Array<String>? = null
        private set

}
