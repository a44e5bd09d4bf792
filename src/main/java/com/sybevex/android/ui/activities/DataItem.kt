/*
 * Wraps list content in a typed item; the notification item is the only subtype and carries the
 * NOTFICATION tag.
 */
package com.sybevex.android.ui.activities

import com.sybevex.android.network.jsonapi.models.notifications.Notification

abstract class DataItem private constructor(val type: DataItemType) {
    class NotificationDataItem(val notification: Notification) : DataItem(DataItemType.NOTFICATION)
}
