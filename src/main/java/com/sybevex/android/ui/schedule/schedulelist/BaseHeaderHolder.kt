/*
 * Shows the fixed heading above the base schedules; it has no click handling, and bindView only
 * loads the heading text from resources, so calling it on each rebind gives the same result.
 */
package com.sybevex.android.ui.schedule.schedulelist

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class BaseHeaderHolder(v: View): RecyclerView.ViewHolder(v) {

    private val view = v

    // -----------------------------------------------------------------------------
    // region View Lifecycle
    // -----------------------------------------------------------------------------

    fun bindView() {

        val view =  view.findViewById<TextView>(R.id.scheduleListRVHeaderTextView)
        view.text = itemView!!.context.getString(R.string.schedule_list_base_header)
    }

    // endregion
}
