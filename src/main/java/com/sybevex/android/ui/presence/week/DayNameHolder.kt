/*
 * Writes a day label into the day row of the week view; the caller supplies the text already
 * formatted.
 */
package com.sybevex.android.ui.presence.week

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class DayNameHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val view: View = v

    fun bindDayName(name: String) {

        val textView: TextView = this.view.findViewById(R.id.dayTextView)
        textView.text = name
    }
}
