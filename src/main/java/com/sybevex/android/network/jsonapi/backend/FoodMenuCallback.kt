package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.network.jsonapi.models.foodMenu.FoodMenu

/**
 * Success delivers the fetched food menu. Failure gives no reason.
 */
interface FoodMenuCallback {
    /**
     * Success
     * @param menu The menu
     */
    fun onSuccess(menu: FoodMenu)

    /**
     * Failure
     */
    fun onFailure()
}
