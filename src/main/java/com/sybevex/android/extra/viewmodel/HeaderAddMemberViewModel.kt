/*
 * Provides a list group that shows only a title line, with no children. It always reports itself
 * expanded, and writes to expanded are ignored. Its id comes from the title's hash, so two headers
 * with the same title get the same id.
 */
package com.sybevex.android.extra.viewmodel

import android.content.Context
import android.view.View
import android.widget.TextView

import com.sybevex.android.R
import com.sybevex.android.extra.adapter.MemberAdapter

class HeaderAddMemberViewModel(private val title: String) : AddMemberViewModel {
    override var expanded: Boolean
        get() = true
        set(value) {}

    override fun size(): Int {
        // With zero children there is no valid index, so the child methods below return fixed
        // values.
        return 0
    }

    override fun id(): Long {
        return title.hashCode().toLong()
    }

    override fun createView(context: Context): View {
        return super.createHeaderView(context)
    }

    override fun configureGroupView(context: Context, view: View) {
        // Fills the same title view that configureHeaderView targets, directly from the stored
        // title.
        view.findViewById<TextView>(R.id.hashtag_add_member_header_title).text = title
    }

    override fun childAt(index: Int): Any {
        return ""
    }

    override fun childIdAt(index: Int): Long {
        return 0L
    }

    override fun createChildViewAt(context: Context, index: Int): View {
        return super.createHeaderView(context)
    }

    override fun configureChildView(context: Context, view: View, index: Int) {
    }

    override fun type(): Int {
        return MemberAdapter.MemberAdapterGroupType.HEADER
    }

    override fun childTypeAt(index: Int): Int {
        return MemberAdapter.MemberAdapterGroupType.HEADER
    }
}
