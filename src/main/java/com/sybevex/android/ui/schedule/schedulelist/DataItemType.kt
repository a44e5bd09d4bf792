/*
 * Names the seven row kinds, grouped into deviation, base and help sections.
 */
package com.sybevex.android.ui.schedule.schedulelist

enum class DataItemType {

    DEVIATION_HEADER,
    DEVIATION_ITEM,
    DEVIATION_ADD,

    BASE_HEADER,
    BASE_ITEM,
    BASE_ADD,

    HELP
}
