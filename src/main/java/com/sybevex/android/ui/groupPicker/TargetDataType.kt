/*
 * Row kinds; the adapter uses each ordinal as the RecyclerView view type.
 */
package com.sybevex.android.ui.groupPicker

enum class TargetDataType {
    TARGET_GROUP, DRAFT_GROUP
}
