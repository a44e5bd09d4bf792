/*
 * Turns the flat list of Data items into RecyclerView rows, using each item's Type ordinal as the
 * view type so that creation and binding agree on the holder class. The two selector holders
 * receive the callback to report taps; day rows only display text. update replaces the whole list
 * and redraws every row.
 */
package com.sybevex.android.ui.foodmenu

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class FoodMenuAdapter(private var items: ArrayList<Data>, private val adapterCallback: FoodMenuAdapterCallback): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /*-------------------------------------------------------------------------------------------/
    / Callback Handlers
    /-------------------------------------------------------------------------------------------*/
    override
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            Data.Type.WEEK_SELECTOR.ordinal         -> WeekSelectorHolder(layoutInflater.inflate(R.layout.food_menu_rv_week, parent, false), adapterCallback)
            Data.Type.SCHOOL_SELECTOR.ordinal       -> SchoolSelectorHolder(layoutInflater.inflate(R.layout.food_menu_rv_school, parent, false), adapterCallback)
            Data.Type.DAY_MENU.ordinal              -> DayMenuHolder(layoutInflater.inflate(R.layout.food_menu_rv_day, parent, false))

            else                                    -> DayMenuHolder(layoutInflater.inflate(R.layout.food_menu_rv_day, parent, false))
        }
    }

    override
    fun getItemCount(): Int {
        return items.size
    }

    override
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The casts rely on each Data subclass reporting the Type that maps to its holder in
        // onCreateViewHolder; a mismatch throws ClassCastException.
        when(item) {
            is Data.ItemWeekSelector    -> (holder as WeekSelectorHolder).bindView(item.week, item.nextURL, item.prevURL)
            is Data.ItemSchoolSelector  -> (holder as SchoolSelectorHolder).bindView(item.schools, item.selected)
            is Data.ItemDayMenu         -> (holder as DayMenuHolder).bindView(item.date, item.content)
        }
    }

    override
    fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    fun update(data: ArrayList<Data>) {
        this.items = data
        // Every row is rebound, including the school spinner, which then re-reads the selected
        // school.
        notifyDataSetChanged()
    }
}
