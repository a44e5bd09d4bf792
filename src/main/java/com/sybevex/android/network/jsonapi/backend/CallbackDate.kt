package com.sybevex.android.network.jsonapi.backend

import moe.banana.jsonapi2.Resource

/**
 * Success delivers the resource together with the URL of its messages link.
 */
interface CallbackDate<T: Resource> {
    /**
     * Call when date fetched successful
     * @param fetchedDate Date object fetched
     * @param fetchedMessagesURL Url for the messages link
     */
    @Throws(Exception::class)
    fun onSuccess(fetchedDate: T, fetchedMessagesURL: String?)

    /**
     * Called when date fetch failed
     */
    @Throws(Exception::class)
    fun onFailure()
}
