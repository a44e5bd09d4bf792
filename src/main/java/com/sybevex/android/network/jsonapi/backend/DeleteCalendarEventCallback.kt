/*
 * Two no-argument methods report only success or failure, carrying no data.
 */
package com.sybevex.android.network.jsonapi.backend

interface DeleteCalendarEventCallback {
    /**
     * Success
     */
    fun onSuccess()

    /**
     * Failure
     */
    fun onFailure()
}
