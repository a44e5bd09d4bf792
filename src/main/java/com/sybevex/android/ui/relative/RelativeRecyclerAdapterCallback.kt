/*
 * Receives photo taps and the full text of a field after each change to it.
 */
package com.sybevex.android.ui.relative

interface RelativeRecyclerAdapterCallback {
    fun didSelectPhoto()
    fun didTypeName(name: String)
    fun didTypeRelation(relation: String)
    fun didTypeEmail(email: String)
    fun didTypePhone1(phone1: String)
    fun didTypePhone2(phone2: String)
}
