/*
 * Neither method carries a result or error details, only success or failure.
 */
package com.sybevex.android.network.jsonapi.backend

interface PatchCalendarEventCallback {
    /**
     * Success
     */
    fun onSuccess()

    /**
     * Failure
     */
    fun onFailure()
}
