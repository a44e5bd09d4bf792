/*
 * Renders the presence day screen as one RecyclerView list of mixed rows: children, department
 * titles, dividers, a department picker, stats and a header. Each Data item's type ordinal is its
 * view type. onCreateViewHolder inflates a layout and holder for that ordinal, and
 * onBindViewHolder picks the bind call from the item's subclass and casts the holder to match, so
 * an item's type and its subclass must agree. update swaps the items and the selected department
 * together and redraws everything. The child and picker holders get the adapter callback to report
 * selections.
 */
package com.sybevex.android.ui.presence.day

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

/**
 * items and selectedDepartment are var only so that update can replace them; the picker row reads
 * selectedDepartment each time it is bound.
 */
class PresenceDayRecyclerAdapter (
    private var items: ArrayList<Data>,
    private var selectedDepartment: PresenceDayActivity.DepartmentOption?,
    private val adapterCallback: PresenceDayRecyclerAdapterCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder

        if (viewType == DataType.CHILD.ordinal) {
            val view: View = inflater.inflate(R.layout.presence_day_rv_child, parent,false)
            holder = ChildHolder(view,this.adapterCallback)
        }
        else if (viewType == DataType.DEPARTMENT_NAME.ordinal) {
            val view: View = inflater.inflate(R.layout.presence_day_rv_department, parent,false)
            holder = DepartmentNameHolder(view)
        }
        else if (viewType == DataType.DIVIDER.ordinal) {
            val view: View = inflater.inflate(R.layout.divider, parent,false)
            // Dividers get a ChildHolder, but onBindViewHolder never calls bindChild for
            // ItemDivider, so nothing is written into this view.
            holder = ChildHolder(view,this.adapterCallback)
        }
        else if (viewType == DataType.DEPARTMENT_PICKER.ordinal) {
            val view: View = inflater.inflate(R.layout.presence_day_rv_department_picker, parent,false)
            holder = DepartmentPickerHolder(view,this.adapterCallback)
        }
        else if (viewType == DataType.STATS_SCHOOL.ordinal) {
            val view: View = inflater.inflate(R.layout.presence_day_rv_stats, parent,false)
            // Both stats types share one layout and one holder class; onBindViewHolder picks
            // bindSchool or bindDept from the item subclass.
            holder = StatsHolder(view)
        }
        else if (viewType == DataType.STATS_DEPARTMENT.ordinal) {
            val view: View = inflater.inflate(R.layout.presence_day_rv_stats, parent,false)
            holder = StatsHolder(view)
        }
        else {
            // Every ordinal not matched above gets the header layout, and onBindViewHolder casts
            // to PresenceHeaderHolder only for ItemPresenceHeader.
            val view: View = inflater.inflate(R.layout.presence_day_rv_presence_header, parent,false)
            holder = PresenceHeaderHolder(view)
        }

        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Using the enum ordinal keeps view types consistent with onCreateViewHolder, which
        // compares against the same ordinals.
        return items[position].type.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item: Data = items[position]

        // Each cast throws ClassCastException if an item's type maps to a different holder than
        // its subclass expects.
        if (item is Data.ItemChild) {
            (holder as ChildHolder).bindChild(item.child)
        }
        else if (item is Data.ItemDepartmentName) {
            (holder as DepartmentNameHolder).bindView(item.title)
        }
        else if (item is Data.ItemPresenceHeader) {
            (holder as PresenceHeaderHolder).bindView(item.title)
        }
        else if (item is Data.ItemDivider) {
            // dividers have nothing to bind
        }
        else if (item is Data.ItemDepartmentPicker) {
            (holder as DepartmentPickerHolder).bindView(item.departmentOptions, selectedDepartment)
        }
        else if (item is Data.ItemStatsSchool) {
            (holder as StatsHolder).bindSchool(item.presentSchool, item.totalSchool)
        }
        else if (item is Data.ItemStatsDepartment) {
            (holder as StatsHolder).bindDept(item.presentDept, item.totalDept, item.presentSchool, item.totalSchool)
        }
    }

    fun update(data: ArrayList<Data>, selectedDepartment: PresenceDayActivity.DepartmentOption?) {
        // The caller's list is stored by reference, not copied.
        this.items = data
        this.selectedDepartment = selectedDepartment
        // Rebinds every row, which the picker needs anyway because it reads the new
        // selectedDepartment during bind.
        notifyDataSetChanged()
    }
}
