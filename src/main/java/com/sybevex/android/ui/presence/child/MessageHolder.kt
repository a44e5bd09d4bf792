/*
 * Shows one message row: text, sender, and the sent time converted to the device's zone. The whole
 * row is clickable and passes the bound MessageItem back through the callback. bindView must run
 * before clicks report anything.
 */
package com.sybevex.android.ui.presence.child

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

class MessageHolder(v: View, private val adapterCallback: PresenceChildRecyclerAdapterCallback) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v
    /**
     * Set on each bind and read by onClick, so a tap always reports the item currently shown.
     */
    private var message: com.sybevex.android.ui.presence.child.DataItem.MessageItem? = null

    init {
        v.setOnClickListener(this)
    }

    /**
     * A tap before the first bind finds message null and does nothing.
     */
    override fun onClick(v: View) {
        message?.let {
            adapterCallback.didSelectMessage(it)
        }
    }

    fun bindView(message: com.sybevex.android.ui.presence.child.DataItem.MessageItem) {
        this.message = message
        view.findViewById<TextView>(R.id.messageValueTextView).text = message.message
        view.findViewById<TextView>(R.id.messageSenderTextView).text = message.sender
        // The zone is read on every bind, so a change to the device's zone shows up the next time
        // a row is bound.
        val localZoneId = ZoneId.systemDefault()
        // The time must be ISO offset text. A null or malformed value leaves the time blank. For
        // example, 08:30 at +02:00 shows as 06:30 on a device set to UTC.
        val localDateTime = message.time?.let {
            try {
                OffsetDateTime.parse(it, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    .atZoneSameInstant(localZoneId)
            } catch (e: DateTimeParseException) {
                null
            }
        }
        // Gives 24-hour time, a literal bar, then the day and abbreviated month name, such as
        // "06:30 | 05" followed by the month. The month text follows the default locale.
        val formatter = DateTimeFormatter.ofPattern("HH:mm | dd MMM")
        view.findViewById<TextView>(R.id.messageTimeTextView).text = localDateTime?.format(formatter) ?: ""
    }
}
