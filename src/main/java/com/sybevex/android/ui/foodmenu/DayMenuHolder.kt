/*
 * Fills a food-menu day row from a date string and the menu text, showing the weekday name in the
 * default locale and a short lowercase date.
 */
package com.sybevex.android.ui.foodmenu

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.common.DateUtils

import java.util.Locale

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

class DayMenuHolder(private val view: View) : RecyclerView.ViewHolder(view) {

	fun bindView(date: String, content: String) {
		val df = DateTimeFormatter.ofPattern("yyyy-MM-dd")
		// LocalDate.parse throws DateTimeParseException unless date matches yyyy-MM-dd exactly.
		val localDate = LocalDate.parse(date, df)

		//Set <cas/day>
		view.findViewById<TextView>(R.id.foodMenuDayTextView)
				.text = localDate.dayOfWeek.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()).capitalize()

		//Set <datum>
		val formatter = DateTimeFormatter.ofPattern("d MMM")
		// "d MMM" gives the day without padding and the abbreviated month name; the result is
		// lowercased, and a null from DateUtils leaves the label empty.
		view.findViewById<TextView>(R.id.foodMenuDateTextView)
				.text = DateUtils.dateString(localDate, formatter)?.lowercase(Locale.getDefault())

		//Set <jedilnik>
		view.findViewById<TextView>(R.id.foodMenuContentTextView)
				.text = content
	}

}
