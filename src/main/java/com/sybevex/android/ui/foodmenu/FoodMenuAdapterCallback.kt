/*
 * Events that the selector rows send back to the screen that owns the list.
 */
package com.sybevex.android.ui.foodmenu

interface FoodMenuAdapterCallback {
    fun didSelectPreviousWeek()
    fun didSelectNextWeek()
    fun didSelectSchool(school: String)
}
