/*
 * Writes a child's name into the name row of the week presence view, looking up the text view on
 * every bind.
 */
package com.sybevex.android.ui.presence.week

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class ChildNameHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val view: View = v

    fun bindChildName(name: String) {

        val textView: TextView = this.view.findViewById(R.id.childNameTextView)
        textView.text = name
    }
}
