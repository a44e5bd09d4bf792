/*
 * Fills the help row of the schedule list by setting its title and subtitle text views from string
 * resources. bindView takes no data, so every help row shows the same text.
 */
package com.sybevex.android.ui.schedule.schedulelist

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class HelpHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun bindView() {
        view.findViewById<TextView>(R.id.schedule_list_info_title_text_view).apply {
            text = itemView.context.getString(R.string.schedule_list_help_title)
        }
        view.findViewById<TextView>(R.id.schedule_list_info_subtitle_text_view).apply {
            text = itemView.context.getString(R.string.schedule_list_help_subtitle)
        }
    }
}
