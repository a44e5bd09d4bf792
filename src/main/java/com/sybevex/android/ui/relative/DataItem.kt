/*
 * Describes the rows of the relative form as immutable values: one photo row and five text-field
 * rows. Each subclass fixes its DataItemType in its constructor call, and the adapter uses that
 * type's ordinal as the view type to choose a layout and holder.
 */
package com.sybevex.android.ui.relative

import android.graphics.Bitmap

sealed class DataItem(val type: DataItemType) {

    /**
     * Either field may be null; the photo holder shows the bitmap when both are set.
     */
    class PhotoItem(
        val imageURL: String?,
        val bitmap: Bitmap?
    ): DataItem(DataItemType.PHOTO) { }

    class FieldItemName(
        val label: String,
        val placeholder: String,
        val value: String?
    ): DataItem(DataItemType.NAME) { }

    class FieldItemRelation(
        val label: String,
        val placeholder: String,
        val value: String?
    ): DataItem(DataItemType.RELATION) { }

    class FieldItemEmail(
        val label: String,
        val placeholder: String,
        val value: String?
    ): DataItem(DataItemType.EMAIL) { }

    class FieldItemPhone1(
        val label: String,
        val placeholder: String,
        val value: String?
    ): DataItem(DataItemType.PHONE1) { }

    class FieldItemPhone2(
        val label: String,
        val placeholder: String,
        val value: String?
    ): DataItem(DataItemType.PHONE2) { }
}
