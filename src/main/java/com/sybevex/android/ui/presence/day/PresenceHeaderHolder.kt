/*
 * Shows a section title in the presence day list by writing the given string into the header row's
 * text view.
 */
package com.sybevex.android.ui.presence.day

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class PresenceHeaderHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun bindView(title: String) {

        val textView: TextView = this.view.findViewById(R.id.headerTextView)
        textView.text = title
    }
}
