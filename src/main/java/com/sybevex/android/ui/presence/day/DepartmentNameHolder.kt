package com.sybevex.android.ui.presence.day

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

/**
 * The DepartmentNameHolder acts as an inline header in the recycler view in PresenceDayActivity.
 * Displays a name row in the view.
 */
class DepartmentNameHolder(view: View) : RecyclerView.ViewHolder(view){
    // UIView of the class.
    private val view = view

    /**
     * Set the departmentName to the title and displays it in the cell.
     *
     * @param title -> department name.
     */
    fun bindView(title: String){
        // Looks up headerTextView on every bind, so each layout used with this holder must contain
        // that id.
        view.findViewById<TextView>(R.id.headerTextView).text = title
    }
}
