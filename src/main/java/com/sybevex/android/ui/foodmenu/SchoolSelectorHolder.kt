/*
 * Shows the school names in a Spinner and tells the callback when the user picks a different one.
 * selected mirrors the position set during binding, so a selection event for that same position is
 * ignored and only real changes are reported. Each bind installs a new ArrayAdapter over the given
 * list.
 */
package com.sybevex.android.ui.foodmenu

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class SchoolSelectorHolder(private val view: View, private val adapterCallback: FoodMenuAdapterCallback): RecyclerView.ViewHolder(view), AdapterView.OnItemSelectedListener {
    private var selected = 0
    private var schools = ArrayList<String>()

    /*-------------------------------------------------------------------------------------------/
    / Base Methods and Callbacks
    /-------------------------------------------------------------------------------------------*/
    fun bindView(schools: ArrayList<String>, selectedSchool: String?) {
        this.schools = schools
        // The activity's school, which it changes when a week lacks the one picked here
        selected = maxOf(0, schools.indexOf(selectedSchool))
        val adapter = ArrayAdapter(itemView.context, R.layout.food_menu_spinner, schools)
        adapter.setDropDownViewResource(R.layout.food_menu_spinner_item)
        view.findViewById<Spinner>(R.id.schoolPickerSpinner).adapter = adapter
        view.findViewById<Spinner>(R.id.schoolPickerSpinner).setSelection(selected)
        view.findViewById<Spinner>(R.id.schoolPickerSpinner).onItemSelectedListener = this
    }

    override
    fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        if (position != selected) {
            selected = position;
            // The activity then rebuilds the list, which binds this holder again with the new
            // name.
            adapterCallback.didSelectSchool(schools[position])
        }
    }

    override
    fun onNothingSelected(p0: AdapterView<*>?) {}
}
