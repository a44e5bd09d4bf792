/*
 * Lets a notification row report a tap to the object that supplied the callback, passing the
 * tapped notification.
 */
package com.sybevex.android.ui.activities

import com.sybevex.android.network.jsonapi.models.notifications.Notification

interface NotificationRecyclerAdapterCallback {
    fun didSelectNotification(notification: Notification)
}
