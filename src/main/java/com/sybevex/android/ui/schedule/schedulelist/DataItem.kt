/*
 * Describes each row of the schedule list as a sealed subclass that fixes its own DataItemType, so
 * rows can be told apart by type or by subclass; only DeviationItem and BaseItem carry a schedule.
 */
package com.sybevex.android.ui.schedule.schedulelist

import com.sybevex.android.network.jsonapi.models.schedule.BaseSchedule
import com.sybevex.android.network.jsonapi.models.schedule.DeviationSchedule

sealed class DataItem(val type: DataItemType) {

    class DeviationHeader: DataItem(DataItemType.DEVIATION_HEADER)

    class DeviationItem(val schedule: DeviationSchedule): DataItem(DataItemType.DEVIATION_ITEM)

    class DeviationAdd: DataItem(DataItemType.DEVIATION_ADD)

    class BaseHeader: DataItem(DataItemType.BASE_HEADER)

    class BaseItem(val schedule: BaseSchedule): DataItem(DataItemType.BASE_ITEM)
    class BaseAdd: DataItem(DataItemType.BASE_ADD)

    class Help: DataItem(DataItemType.HELP)
}
