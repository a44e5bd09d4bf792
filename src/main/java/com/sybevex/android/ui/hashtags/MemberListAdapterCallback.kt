/*
 * Lets a member list adapter ask its host to reload member data.
 */
package com.sybevex.android.ui.hashtags

interface MemberListAdapterCallback {

    fun update()

}
