package com.sybevex.android.ui.presence.day

/**
 * DataTypes describes the different cells in the recycler view for the Presence Day View.
 */
enum class DataType{
    /**
     * One constant for each cell kind. Each Data subclass passes its own constant to the
     * constructor.
     */
    DEPARTMENT_PICKER,
    STATS_DEPARTMENT,
    STATS_SCHOOL,
    PRESENCE_HEADER,
    DEPARTMENT_NAME,
    CHILD,
    DIVIDER
}
