/*
 * Wraps each Hashtag as a list row whose type fixes which holder and layout the adapter uses.
 */
package com.sybevex.android.ui.groupPicker

import com.sybevex.android.extra.model.Hashtag

sealed class TargetDataItem(val type: TargetDataType) {
    class TargetGroupDataItem(val group: Hashtag): TargetDataItem(TargetDataType.TARGET_GROUP)
    class DraftGroupDataItem(val group: Hashtag): TargetDataItem(TargetDataType.DRAFT_GROUP)
}
