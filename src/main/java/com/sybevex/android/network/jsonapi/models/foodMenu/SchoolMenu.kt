/*
 * Immutable menu for one school, holding its name, the update values and its DayMenu entries,
 * marked Serializable like DayMenu.
 */
package com.sybevex.android.network.jsonapi.models.foodMenu

import java.io.Serializable

class SchoolMenu(schoolName: String, updated: String, updatedBy: String, menu: Array<DayMenu>): Serializable {
    //Attributes
    val schoolName: String = schoolName
    val updated: String = updated
    val updatedBy: String = updatedBy
    val menu: Array<DayMenu> = menu
}
