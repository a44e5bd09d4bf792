/*
 * Shows a count string, already formatted by the caller, in the count row of the week view.
 */
package com.sybevex.android.ui.presence.week

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class CounterHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val view: View = v

    fun bindView(count: String) {

        val textView: TextView = this.view.findViewById(R.id.countTextView)
        textView.text = count
    }
}
