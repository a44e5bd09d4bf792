/*
 * Lists the kinds of DataItem; a notification is the only kind declared.
 */
package com.sybevex.android.ui.activities

enum class DataItemType {
    NOTFICATION
}
