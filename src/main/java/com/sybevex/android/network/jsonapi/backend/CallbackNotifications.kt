package com.sybevex.android.network.jsonapi.backend

import java.util.ArrayList
import moe.banana.jsonapi2.Resource

/**
 * Success delivers one page, the next-page URL and an optional unread count.
 */
interface CallbackNotifications<T: Resource> {
    /**
     * Called when notifications fetched successfully
     * @param objects Objects fetched
     * @param nextURL Next url for paging
     * @param unread Number of unread notifications
     */
    @Throws(Exception::class)
    fun onSuccess(objects: ArrayList<T>, nextURL: String?, unread: Int?)

    /**
     * Called when notifications fetch failed
     */
    @Throws(Exception::class)
    fun onFailure()
}
