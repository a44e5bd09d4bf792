/*
 * Row events sent to the screen. The check tap carries nothing; message and relative selections
 * carry the chosen item.
 */
package com.sybevex.android.ui.presence.child

import com.sybevex.android.network.jsonapi.models.schedule.Relative

interface PresenceChildRecyclerAdapterCallback {

    fun didSelectCheck()
    fun didSelectCreateMessage()
    fun didSelectMessage(message: DataItem.MessageItem)
    fun didSelectCreateRelative()
    fun didSelectRelative(relative: Relative)
    fun didSelectReportAbsent()
}
