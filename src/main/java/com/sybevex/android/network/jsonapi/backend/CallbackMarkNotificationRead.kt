package com.sybevex.android.network.jsonapi.backend

/**
 * unread may be null when the server did not report a count.
 */
interface CallbackMarkNotificationRead {
    /**
     * Called when the notification was marked read
     * @param unread Number of unread notifications
     */
    fun onSuccess(unread: Int?)

    /**
     * Called when marking the notification read failed
     * @param error A string description of the failure
     */
    fun onFailure(error : String?)
}
