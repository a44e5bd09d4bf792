package com.sybevex.android.network.jsonapi.backend

import java.util.ArrayList
import moe.banana.jsonapi2.Resource

/**
 * Success delivers one page of resources and the URL for the next page (null on the last page).
 */
interface CallbackDates<T: Resource> {
    /**
     * Call when dates fetched successful
     * @param fetchedDates Dates object fetched
     * @param fetchedNextURL Next url for paging
     */
    @Throws(Exception::class)
    fun onSuccess(fetchedDates: ArrayList<T>, fetchedNextURL: String?)

    /**
     * Called when dates fetch failed
     */
    @Throws(Exception::class)
    fun onFailure()
}
