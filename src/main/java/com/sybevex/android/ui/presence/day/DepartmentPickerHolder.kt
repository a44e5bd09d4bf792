package com.sybevex.android.ui.presence.day

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

/**
 * The DepartmentPickerHolder at the top of the view for PresenceDayActivity.
 * Displays the department drop down menu.
 * Implements the onItemSelectedListener and calls the didSelectOption method of the adapter callback.
 */
class DepartmentPickerHolder(view: View, private val adapterCallback: PresenceDayRecyclerAdapterCallback) : RecyclerView.ViewHolder(view),
    AdapterView.OnItemSelectedListener {

    // UIView of the class.
    private val view = view

    // Department Options to display in drop down menu.
    private var departmentOptions = ArrayList<PresenceDayActivity.DepartmentOption>()

    // Department option that is selected by default.
    private var selectedDepartment: PresenceDayActivity.DepartmentOption? = null

    /**
     * Set the department options and selected department.
     *
     * @param departmentOptions ->  Department options to display in drop down menu.
     * @param selectedDepartment -> Department option that is selected by default.
     */
    fun bindView(departmentOptions: ArrayList<PresenceDayActivity.DepartmentOption>, selectedDepartment: PresenceDayActivity.DepartmentOption?) {
        this.departmentOptions = departmentOptions
        this.selectedDepartment = selectedDepartment

        setDropDownMenu()
    }

    /**
     * Sets the drop down menu items and the selected item.
     */
    private fun setDropDownMenu(){
        // Labels are mapped in the same order as departmentOptions, so a spinner position indexes
        // departmentOptions directly. A department with a null name shows blank.
        val items = departmentOptions.map { option ->
            when (option) {
                is PresenceDayActivity.DepartmentOption.AllDepartments -> itemView.context.getString(R.string.presence_child_picker_all_children)
                is PresenceDayActivity.DepartmentOption.SingleDepartment -> (option as PresenceDayActivity.DepartmentOption.SingleDepartment).department.name ?: ""
            }
        }

        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(
            itemView.context,
            R.layout.presence_day_spinner,
            items
        )

        adapter.setDropDownViewResource( R.layout.presence_day_spinner_item)

        val spinner = view.findViewById<Spinner>(R.id.departmentPickerSpinner)

        spinner.adapter = adapter

        selectedDepartment?.let {
            val object_ = if (it is PresenceDayActivity.DepartmentOption.AllDepartments) {
                this.departmentOptions.filterIsInstance<PresenceDayActivity.DepartmentOption.AllDepartments>().first()
            }else{
                this.departmentOptions.first { department ->
                    when(department) {
                        is PresenceDayActivity.DepartmentOption.AllDepartments -> return@first false
                        is PresenceDayActivity.DepartmentOption.SingleDepartment -> {
                            when(it) {
                                is PresenceDayActivity.DepartmentOption.AllDepartments -> return@first false
                                is PresenceDayActivity.DepartmentOption.SingleDepartment -> return@first department.department.id == it.department.id
                            }
                        }
                    }
                }
            }
            // object_ was taken from this list, so the index is never -1.
            val index = this.departmentOptions.indexOf(object_)
            view.findViewById<Spinner>(R.id.departmentPickerSpinner).setSelection(index)
            // Set only after setSelection and only when a selection exists. With a null
            // selectedDepartment, user picks are never reported.
            spinner.onItemSelectedListener = this
        }
    }


    /**
     * Handles the change of selection from the adapter.
     *
     * @param parent   -> the view of the spinner with the multiple options to display.
     * @param view     -> The UIView for the dropdown item that has been selected.
     * @param position -> The index of the item that has been selected.
     * @param id       -> The row id of the item that has been selected.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Reports only a move away from selectedDepartment. All to Single is reported, All to All
        // is ignored. Single to a different id is reported, the same id is ignored, and Single to
        // All is reported. This drops the callback the spinner makes for the position set at bind.
        selectedDepartment?.let {
            if (it is PresenceDayActivity.DepartmentOption.AllDepartments) {
                when (departmentOptions[position]) {
                    is PresenceDayActivity.DepartmentOption.SingleDepartment -> adapterCallback.didSelectOption(departmentOptions[position])
                    is PresenceDayActivity.DepartmentOption.AllDepartments -> {}
                }
            }else if (it is PresenceDayActivity.DepartmentOption.SingleDepartment) {

                when (departmentOptions[position]) {
                    is PresenceDayActivity.DepartmentOption.SingleDepartment -> {
                        val newDepartment = departmentOptions[position] as PresenceDayActivity.DepartmentOption.SingleDepartment

                        if (it.department.id != newDepartment.department.id) {
                            adapterCallback.didSelectOption(departmentOptions[position])
                        }
                    }
                    is PresenceDayActivity.DepartmentOption.AllDepartments -> adapterCallback.didSelectOption(departmentOptions[position])
                }
            }
        }
    }

    /**
     * Nothing to report, since a cleared selection names no department.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
