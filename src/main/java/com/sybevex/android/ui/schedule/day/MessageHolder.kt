/*
 * Shows the text of one message in a list row.
 */
package com.sybevex.android.ui.schedule.day

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class MessageHolder(
    private val v: View): RecyclerView.ViewHolder(v) {

    fun bindView(message: String?) {
        // The text view is looked up again on every bind.
        val messageValueTextView = v.findViewById<TextView>(R.id.messageValueTextView)

        // A null message leaves the text view empty.
        messageValueTextView.text = message
    }

}
