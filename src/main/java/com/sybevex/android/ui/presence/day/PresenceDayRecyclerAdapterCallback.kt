/*
 * Receives selections from rows of the presence day list: a child's URL or a department option.
 */
package com.sybevex.android.ui.presence.day

interface PresenceDayRecyclerAdapterCallback {
    fun didSelectChild(childURL: String)
    fun didSelectOption(departmentOption: PresenceDayActivity.DepartmentOption)
}
