package com.sybevex.android.ui.schedule.date

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

/**
 * Row for one message. The whole row is clickable and reports the message from the last bindView.
 */
class MessageHolder(
    v: View,
    // Adapter callback
    private val adapterCallback: ScheduleDateRecyclerAdapterCallback
) : RecyclerView.ViewHolder(v), View.OnClickListener {

    // View
    private val view = v

    // Message
    private var message: DataItem.Message? = null

    /**
     * Registered once. onClick reads the field that bindView sets, so a recycled holder reports
     * its current item.
     */
    init {
        // Apply click handler
        v.setOnClickListener(this)
    }

    /* Bind view -------------------------------------------------------------------------------- */
    fun bindView(message: DataItem.Message) {

        // Assign variable
        this.message = message

        // Message
        view.findViewById<TextView>(R.id.messageValueTextView).text = message.message

        // Sender
        view.findViewById<TextView>(R.id.messageSenderTextView).text = message.sender

        // Timestamp
        val time = message.time
        // Local time zone
        val zoneId = ZoneId.systemDefault()
        // Parse date string
        val offsetDateTime = try {
            if (time != null) OffsetDateTime.parse(time, DateTimeFormatter.ISO_OFFSET_DATE_TIME) else null
        } catch (e: DateTimeParseException) {
            null
        }
        // Convert offset date time to zoned date time
        val zonedDateTime = offsetDateTime?.atZoneSameInstant(zoneId)
        // Format string
        val formatter = DateTimeFormatter.ofPattern("HH:mm | dd MMM")
        // The instant is shown in the device zone. For example, 09:30+00:00 viewed in a +02:00
        // zone shows as 11:30. The MMM month abbreviation follows the default locale.
        val formattedDate = zonedDateTime?.format(formatter)
        // Assign date
        view.findViewById<TextView>(R.id.messageTimeTextView).text = formattedDate

    }

    /* Listener overrides ----------------------------------------------------------------------- */
    override fun onClick(v: View?) {
        // See if message exists
        message?.let {
            // Pass on message
            adapterCallback.didSelectMessage(it)
        }
    }

}
