/*
 * Maps a "presence.departments" resource with name, default flag and present and total child
 * counts for the department and the school. The private children relationship is resolved against
 * the document, sorted by name, and then split by presence into three computed lists. Links for
 * self, week and relatives are read through Backend helpers.
 */
package com.sybevex.android.network.jsonapi.models.presence

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json

import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "presence.departments")
class Department : Resource() {
    //Attributes
    @field:Json(name = "name")
    var name: String? = null
        private set

    /**
     * Counts come from the server as given and are not derived from the children list, so they may
     * differ from the filtered list sizes.
     */
    @field:Json(name = "countPresentChildrenInDepartment")
    var presentInDepartment: Int? = null
        private set

    @field:Json(name = "countTotalChildrenInDepartment")
    var totalInDepartment: Int? = null
        private set

    @field:Json(name = "countPresentChildrenInSchool")
    var presentInSchool: Int? = null
        private set

    @field:Json(name = "countTotalChildrenInSchool")
    var totalInSchool: Int? = null
        private set

    @field:Json(name = "isDefault")
    var isDefault: Boolean? = null
        private set

    //Links
    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }

    /**
     * Uses a dedicated Backend helper on the resource links rather than a relationship's links.
     */
    fun weekURL(): String? {
        return Backend.getWeekLink(links)
    }

    fun relativesURL(): String? {
        return Backend.getDepartmentRelativesLink(links)
    }

    //Relationships
    @field:Json(name = "children")
    private var children: HasMany<Child>? = null

    /**
     * Resolves and sorts again on every call, and each of the three properties below calls it, so
     * reading all three sorts three times. Null names sort first, and a missing relationship gives
     * an empty list.
     */
    private fun sortedChildren(): List<Child> {
        val children = children?.let { relationship -> relationship.get(document).sortedWith(compareBy{ it.name}) } ?: emptyList()
        return children
    }

    /**
     * Keeps only "checked-in" children.
     */
    val presentChildren: List<Child>
        get() = sortedChildren().filter { it.presence == Child.API_PRESENCE_CHECKED_IN}

    /**
     * Groups "scheduled" and "checked-out" together. For example, children with presence
     * scheduled, checked-out and absent give two entries here and one in absentChildren.
     */
    val notPresentChildren: List<Child>
        get() = sortedChildren().filter { it.presence == Child.API_PRESENCE_SCHEDULED || it.presence == Child.API_PRESENCE_CHECKED_OUT}

    /**
     * Children whose presence is null or not one of the four constants appear in none of these
     * lists.
     */
    val absentChildren: List<Child>
        get() = sortedChildren().filter { it.presence == Child.API_PRESENCE_ABSENT}
}
