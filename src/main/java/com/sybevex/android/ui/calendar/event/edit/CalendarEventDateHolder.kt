/*
 * A form row that shows the event date, which arrives as a "yyyy-MM-dd" string. The row redisplays
 * it in a short day, month and year form. Tapping the row asks the callback to open the date
 * picker.
 */
package com.sybevex.android.ui.calendar.event.edit

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R
import com.sybevex.android.common.DateUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class CalendarEventDateHolder(private val view: View,
                              private val adapterCallback: CalendarEventEditAdapterCallback)
    : RecyclerView.ViewHolder(view), View.OnClickListener {

    init{
        view.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        this.adapterCallback.didSelectDatePicker()
    }

    fun bindView(date: String?){

        val fromLocalDate = "yyyy-MM-dd"
        // In an English locale, "2024-03-05" is shown as "5 Mar 2024".
        val toLocalDate = "d LLL yyy"

        val df1 = DateTimeFormatter.ofPattern(fromLocalDate)
        val df2 = DateTimeFormatter.ofPattern(toLocalDate)

        // If the date was not included, set "today's" date:
        val todayDate = LocalDate.now()
        val initialDate = DateUtils.dateString(todayDate, df1)
        // A null date falls back to today's date, formatted with the input pattern so that the
        // same parse path handles both cases.
        val dateValue = date ?: initialDate

        dateValue?.let{

            // This throws if the string does not match "yyyy-MM-dd", for example "2024-3-5".
            val localDate = LocalDate.parse(it, df1)
            val localDateString = DateUtils.dateString(localDate, df2)

            val dateValueTextView = view.findViewById<TextView>(R.id.dateValueTextView)
            dateValueTextView.text = localDateString

        }

    }

}
