/*
 * Top-level "presence" resource holding only a self link and a relationship to its departments,
 * which it resolves against the document and returns sorted by name.
 */
package com.sybevex.android.network.jsonapi.models.presence

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json

import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "presence")
class Presence : Resource() {

    //Links
    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }

    //Relationships
    @field:Json(name = "departments")
    private var departments: HasMany<Department>? = null

    /**
     * A new sorted list on each call, with null names first; returns an empty list when the
     * departments relationship is null.
     */
    fun getDepartments(): List<Department> {
        val departments = departments?.let { relationship -> relationship.get(document).sortedWith(compareBy{ it.name}) } ?: emptyList()
        return departments
    }
}
