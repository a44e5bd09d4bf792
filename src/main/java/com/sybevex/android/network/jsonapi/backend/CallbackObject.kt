package com.sybevex.android.network.jsonapi.backend

import moe.banana.jsonapi2.Resource

/**
 * Success delivers the single resource taken from the response document.
 */
interface CallbackObject<T: Resource> {
    /**
     * Called when object fetched successfully
     * @param res Object fetched
     */
    @Throws(Exception::class)
    fun onSuccess(res: T)

    /**
     * Called when fetching object failed
     */
    @Throws(Exception::class)
    fun onFailure()
}
