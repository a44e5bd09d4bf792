/*
 * Presents a list of Parse users as one always-expanded group under a header that shows the given
 * title. Child count, values and ids all follow the users list, so every index must lie within it.
 * Child views are created from the user alone, while configuring a child also passes the container
 * hashtag.
 */
package com.sybevex.android.extra.viewmodel

import android.content.Context
import android.view.View
import com.parse.ParseUser
import com.sybevex.android.extra.adapter.MemberAdapter
import com.sybevex.android.extra.model.Hashtag

/*
AddMemberViewModel for a list of ParseUser
 */

class UsersMemberViewModel(private val containerHashtag: Hashtag, private val users: List<ParseUser>, private val title : String) :
    AddMemberViewModel {

    override fun size() = users.size
    override fun id(): Long = 81040872

    override fun childAt(index: Int): Any {
        return users[index]
    }

    override fun childIdAt(index: Int): Long {
        // The child id is the group id plus the hash of the objectId, e.g. a hash of 5 gives
        // 81040877, so ids are only as distinct as those hashes.
        return id() + users[index].objectId.hashCode()
    }

    // always expanded; collapsing is ignored
    override var expanded: Boolean
        get() = true
        set(value) {}

    override fun configureGroupView(context: Context, view: View) {
        configureHeaderView(context, view, title)
    }

    override fun configureChildView(context: Context, view: View, index:Int) {
        configureUserView(context, view, users[index], containerHashtag)
    }

    override fun createView(context: Context) = createHeaderView(context)
    override fun createChildViewAt(context: Context, index: Int) = createUserView(context, users[index])

    override fun type() = MemberAdapter.MemberAdapterGroupType.HEADER
    override fun childTypeAt(index: Int) = MemberAdapter.MemberAdapterChildType.USER
}
