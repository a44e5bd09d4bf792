/*
 * Immutable date and menu item text for one day, marked Serializable.
 */
package com.sybevex.android.network.jsonapi.models.foodMenu

import java.io.Serializable

class DayMenu(date: String, item: String): Serializable {
    //Attributes
    val date: String = date
    val item: String = item
}
