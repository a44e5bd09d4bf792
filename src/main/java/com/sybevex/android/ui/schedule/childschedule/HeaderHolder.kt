/*
 * Fills a section header with a month name and a week number. The week is formatted into the
 * localized week string.
 */
package com.sybevex.android.ui.schedule.childschedule

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R

class HeaderHolder(v: View): RecyclerView.ViewHolder(v) {

    private var view: View = v

    fun bindView(month: String, week: Int) {
        view.findViewById<TextView>(R.id.monthTextView).text = month
        // String.format uses the default locale, so the week number is written with that locale's
        // digits.
        view.findViewById<TextView>(R.id.weekTextView).text = String.format(itemView.context.getString(
            R.string.schedule_child_schedule_week),
            week)
    }

}
