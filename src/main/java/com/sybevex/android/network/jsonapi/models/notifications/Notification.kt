/*
 * Maps a "notifications" resource: display text, image strings, ids of the related photo and
 * hashtag, a view name, a link and a read flag. Setters are private, so values come only from
 * deserialization. Paging to neighbouring notifications uses nextURL and prevURL, which pass the
 * resource's own links to Backend rather than the relationship fields declared here.
 */
package com.sybevex.android.network.jsonapi.models.notifications

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json

import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "notifications")
class Notification() : Resource() {

    //Attributes
    @field:Json(name = "body")
    var body: String? = null
        private set

    @field:Json(name = "created")
    var created: String? = null
        private set

    @field:Json(name = "hashtagParseId")
    var hashtagParseId: String? = null
        private set

    /**
     * Nullable, so a missing value stays null rather than becoming false; callers must decide how
     * to treat null.
     */
    @field:Json(name = "isRead")
    var isRead: Boolean? = null
        private set

    @field:Json(name = "photoParseId")
    var photoParseId: String? = null
        private set

    @field:Json(name = "photoImage")
    var photoImage: String? = null
        private set

    @field:Json(name = "link")
    var link: String? = null
        private set

    @field:Json(name = "title")
    var title: String? = null
        private set

    @field:Json(name = "view")
    var view: String? = null
        private set

    @field:Json(name = "actorImage")
    var actorImage: String? = null
        private set

    @field:Json(name = "relatedImage")
    var relatedImage: String? = null
        private set

    /**
     * Private relationship with no accessor, kept apart from the link-based paging below.
     */
    @field:Json(name = "prev")
    private var prev: HasOne<Resource>? = null


    @field:Json(name = "next")
    private var next: HasOne<Resource>? = null


    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }

    fun nextURL(): String? {
        return Backend.getNextLink(links)
    }

    fun prevURL(): String? {
        return Backend.getPrevLink(links)
    }
}
