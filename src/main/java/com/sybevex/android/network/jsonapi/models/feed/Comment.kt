/*
 * JSON:API model for a photo comment, exposing the comment text and creation time read-only. The
 * author relation is private and typed as a generic Resource, so any resource type can fill it.
 */
package com.sybevex.android.network.jsonapi.models.feed

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "feed.photo-comments")
class Comment : Resource() {

    @Json(name = "author")
    private var author: HasOne<Resource>? = null

    @Json(name = "comment")
    var comment: String? = null
        private set

    @Json(name = "created")
    var created: String? = null
        private set

    fun selfURL(): String? {
        return Backend.getSelfLink(this.links)
    }

}
