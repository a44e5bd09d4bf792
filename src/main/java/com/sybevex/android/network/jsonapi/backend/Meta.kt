package com.sybevex.android.network.jsonapi.backend

import com.squareup.moshi.Json

/**
 * Read from a document's meta object. The field stays null when the server omits
 * unreadNotifications.
 */
class Meta {
    /**
     * The number of unread notifications, if requested
     */
    @Json(name="unreadNotifications")
    var unreadNotifications: Int? = null
}
