package com.sybevex.android.network.jsonapi.models.schedule

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * A relative (emergency contact) of a child. image is the URL of the photo, if there is one.
 */
@JsonApi(type = "relatives.relatives")
class Relative : Resource() {

    @field:Json(name = "name")
    var name: String? = null

    @field:Json(name = "relation")
    var relation: String? = null

    @field:Json(name = "email")
    var email: String? = null

    @field:Json(name = "phone1")
    var phone1: String? = null

    @field:Json(name = "phone2")
    var phone2: String? = null

    @field:Json(name = "image")
    var image: String? = null

    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }
}
