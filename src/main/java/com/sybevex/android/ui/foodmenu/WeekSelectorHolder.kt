/*
 * Shows the menu's week title and the previous and next arrows, hiding an arrow when there is no
 * URL in that direction, and forwards arrow taps to the callback. Click listeners are set once in
 * init because a holder is reused across binds; bindView only updates text and visibility.
 */
package com.sybevex.android.ui.foodmenu

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

import java.util.Locale

import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.WeekFields

class WeekSelectorHolder(private val view: View, private val adapterCallback: FoodMenuAdapterCallback): RecyclerView.ViewHolder(view), View.OnClickListener {

    /*-------------------------------------------------------------------------------------------/
    / Base Methods and Callbacks
    /-------------------------------------------------------------------------------------------*/
    init {
        view.findViewById<ImageView>(R.id.prevWeekButton).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.nextWeekButton).setOnClickListener(this)
    }

    fun bindView(week: Int?, nextURL: String?, prevURL: String?) {
        // This is today's week number under the default locale's week rules. When the menu's week
        // equals it, e.g. both 12, the title shows the current-week string; otherwise it shows the
        // week label followed by the number.
        val currentWeek = LocalDate.now().get(WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear())
        if(week != null && week == currentWeek) {
            view.findViewById<TextView>(R.id.titleTextView).text = itemView.context.getString(R.string.food_menu_week_current)
        }
        else {
            view.findViewById<TextView>(R.id.titleTextView).text = itemView.context.getString(R.string.food_menu_week) + " " + week
        }
        // GONE also frees the arrow's space. The activity ignores a null URL as well, so a hidden
        // arrow and a missing week agree.
        if(nextURL != null) {
            view.findViewById<ImageView>(R.id.nextWeekButton).visibility = View.VISIBLE

        }
        else {
            view.findViewById<ImageView>(R.id.nextWeekButton).visibility = View.GONE
        }
        if(prevURL != null) {
            view.findViewById<ImageView>(R.id.prevWeekButton).visibility = View.VISIBLE

        }
        else {
            view.findViewById<ImageView>(R.id.prevWeekButton).visibility = View.GONE
        }
    }

    override
    fun onClick(v: View?) {
        // The clicked view is matched against the holder's own two arrows.
        when(v) {
            view.findViewById<ImageView>(R.id.prevWeekButton) -> adapterCallback.didSelectPreviousWeek()
            view.findViewById<ImageView>(R.id.nextWeekButton) -> adapterCallback.didSelectNextWeek()
        }
    }
}
