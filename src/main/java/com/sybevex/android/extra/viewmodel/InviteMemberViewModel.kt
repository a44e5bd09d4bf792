/*
 * Supplies a single invite row under a header: always expanded, size 1, header group type and
 * invite child type. The header helpers get the localized invite string. The invite helpers get
 * the container hashtag passed at construction, for both creating and configuring the child.
 */
package com.sybevex.android.extra.viewmodel

import android.content.Context
import android.view.View
import com.sybevex.android.R
import com.sybevex.android.extra.adapter.MemberAdapter
import com.sybevex.android.extra.model.Hashtag

/*
AddMemberViewModel for Invitations
 */

class InviteMemberViewModel(private val containerHashtag: Hashtag) :
    AddMemberViewModel {

    /**
     * Fixed group id, kept separate from the child id that childIdAt returns.
     */
    override fun id(): Long = -2130369783
    override fun size(): Int = 1

    // always expanded; collapsing is ignored
    override var expanded: Boolean
        get() = true
        set(value) {}

    override fun configureGroupView(context: Context, view: View) {
        configureHeaderView(context, view, context.getString(R.string.invite))
    }

    override fun configureChildView(context: Context, view: View, index:Int) {
        configureInviteView(context, view, containerHashtag)
    }

    override fun createView(context: Context) = createHeaderView(context)
    override fun createChildViewAt(context: Context, index: Int) = createInviteView(context, containerHashtag)

    override fun type() = MemberAdapter.MemberAdapterGroupType.HEADER
    override fun childTypeAt(index: Int) = MemberAdapter.MemberAdapterChildType.INVITE
    /**
     * The index is ignored because size() is 1, so every call returns the same constant string.
     */
    override fun childAt(index: Int): Any  = "Invite Child"

    override fun childIdAt(index: Int): Long {
        // fixed id for the single invite child
        return -1053658811
    }

}
