package com.sybevex.android.ui.presence.day

import com.sybevex.android.network.jsonapi.models.presence.Child

/**
 * The Data sealed class allows the recycler adapter in PresenceDayActivity to hold multiple data types in the same adapter.
 * The sealed class can hold statistics, department pickers and child information.
 */
sealed class Data(val type: DataType) {
    /**
     * The ItemDepartmentPicker describes the item object that holds the department picker. Needs the department options so the Department Holder can display the choices.
     *
     * @param departmentOptions -> Department options to display on the holder.
     * @param selectedDepartment -> Selected department option.
     */
    class ItemDepartmentPicker(val departmentOptions: ArrayList<PresenceDayActivity.DepartmentOption>, selectedDepartment: PresenceDayActivity.DepartmentOption?) : Data(
        DataType.DEPARTMENT_PICKER) {

    }

    /**
     * ItemStatsDepartment data object so the header can show number of students present / total for the department
     *
     * @param presentDept -> Number of students present in department.
     * @param totalDept   -> Total students in department.
     *
     */
    class ItemStatsDepartment(val presentDept: Int?, val totalDept: Int?, val presentSchool: Int?, val totalSchool: Int?) : Data(
        DataType.STATS_DEPARTMENT) {

    }

    /**
     * ItemStatsSchool holds the stats information.
     *
     * @param presentSchool -> Number of students present in school.
     * @param totalSchool   -> Total students in school.
     */
    class ItemStatsSchool(val presentSchool: Int?, val totalSchool: Int?) : Data(
        DataType.STATS_SCHOOL) {

    }

    /**
     * ItemPresenceHeader group label for the presenceHeaderHolder cell.
     *
     * @param title -> title label for header.
     */
    class ItemPresenceHeader(val title: String) : Data(
        DataType.PRESENCE_HEADER) {

    }

    /**
     * ItemDepartmentName group Label for departmentNameHolder and holds name for the cell.
     *
     * @param title -> department name.
     */
    class ItemDepartmentName(val title: String) : Data(
        DataType.DEPARTMENT_NAME) {

    }

    /**
     * ItemChild holds child information for display in the view.
     *
     * @param child -> Child object.
     */
    class ItemChild(val child: Child) : Data(
        DataType.CHILD) {

    }

    /**
     * ItemDivider line between each cell.
     */
    class ItemDivider() : Data(
        DataType.DIVIDER) {

    }
}
