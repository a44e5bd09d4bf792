/*
 * Provides a list group for one hashtag whose members appear as user rows, each checked against
 * containerHashtag for its add or member state. Every child method reads hashtag.sortedMembers()
 * again, so index i in size, childAt, childIdAt, createChildViewAt and configureChildView all
 * refer to the same list position only while that order holds between calls.
 */
package com.sybevex.android.extra.viewmodel

import android.content.Context
import android.view.View

import com.parse.ParseUser
import com.sybevex.android.extra.adapter.MemberAdapter
import com.sybevex.android.extra.model.Hashtag

class HashtagAddMemberViewModel(private val containerHashtag: Hashtag, private val hashtag: Hashtag) : AddMemberViewModel {
    private var isExpanded = false

    override var expanded: Boolean
        get() = isExpanded

        set(value) {
            isExpanded = value
        }

    override fun configureGroupView(context: Context, view: View) {
        super.configureHashtagView(context, view, hashtag)
    }

    override fun configureChildView(context: Context, view: View, index: Int) {
        // Each member is cast to ParseUser, so a member of any other type throws here.
        super.configureUserView(context, view, hashtag.sortedMembers()[index] as ParseUser, containerHashtag)
    }

    override fun id(): Long {
        // Group id is the objectId string's hash widened to Long.
        return hashtag.objectId.hashCode().toLong()
    }

    override fun size(): Int {
        return hashtag.sortedMembers().size
    }

    override fun childAt(index: Int): Any {
        return hashtag.sortedMembers()[index]
    }

    override fun childIdAt(index: Int): Long {
        // The member hash is added in Long arithmetic, so it cannot overflow Int; for example a
        // group id of 100 and a member hash of 7 give 107, and different pairs can still sum to
        // the same id.
        return id() + ((hashtag.sortedMembers()[index] as ParseUser).objectId.hashCode())
    }

    override fun createView(context: Context): View {
        return super.createHashtagView(context, hashtag)
    }

    override fun createChildViewAt(context: Context, index: Int): View {
        return super.createUserView(context, hashtag.sortedMembers()[index] as ParseUser)
    }

    override fun type(): Int {
        return MemberAdapter.MemberAdapterGroupType.HASHTAG
    }

    override fun childTypeAt(index: Int): Int {
        return MemberAdapter.MemberAdapterChildType.USER
    }
}
