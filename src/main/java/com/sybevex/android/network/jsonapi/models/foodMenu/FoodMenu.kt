/*
 * Maps a JSON:API "menu.weekly-menu" resource holding a week number, a year, a date and one
 * SchoolMenu per school. Fields have private setters, so the JSON adapter fills them and other
 * code only reads them. Paging between weeks goes through selfURL, nextURL and prevURL, which pass
 * the resource's links to Backend.
 */
package com.sybevex.android.network.jsonapi.models.foodMenu

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "menu.weekly-menu")
class FoodMenu() : Resource() {

    //Attributes
    @field:Json(name = "date")
    var date: String? = null
        private set

    @field:Json(name = "schools")
    var schools: Array<SchoolMenu>? = null
        private set

    @field:Json(name = "week")
    var week: Int? = null
        private set

    @field:Json(name = "year")
    var year: Int? = null
        private set

    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }

    /**
     * Null comes through from Backend when it finds no next link, so callers must handle a missing
     * neighbouring week.
     */
    fun nextURL(): String? {
        return Backend.getNextLink(links)
    }

    fun prevURL(): String? {
        return Backend.getPrevLink(links)
    }

    /**
     * Builds a new ArrayList on each call from the schools array, and returns an empty list when
     * that array is null, so callers never get null.
     */
    fun schools(): ArrayList<SchoolMenu> {
        return schools?.toCollection(ArrayList<SchoolMenu>()) ?: ArrayList<SchoolMenu>()
    }
}
