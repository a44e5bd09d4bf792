/*
 * Kinds of form row; each ordinal doubles as a RecyclerView view type.
 */
package com.sybevex.android.ui.relative

enum class DataItemType {
    PHOTO,
    NAME,
    RELATION,
    EMAIL,
    PHONE1,
    PHONE2,
}
