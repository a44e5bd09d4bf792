/*
 * Declares one no-argument update() hook for implementers to provide.
 */
package com.sybevex.android.ui.hashtags

interface GroupMembersFragmentCallback {
    fun update()
}
