/*
 * Models one group of an expandable "add member" list, with default methods that build and fill
 * four kinds of row: hashtag group, invite, user and header. Each create method inflates a layout
 * and tags the view with a MemberAdapter group or child type constant, and the matching configure
 * method fills in text, icons and click handlers. Implementers supply the group's size, ids and
 * types and route their create and configure calls to these defaults. Invite rows pick their
 * layout and target activity from a feature toggle. User rows show whether the user already
 * belongs to the container hashtag and can add them through a fetch-then-request task chain that
 * updates the button on the UI thread.
 */
package com.sybevex.android.extra.viewmodel

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import bolts.Task

import com.parse.ParseUser
import com.sybevex.android.R
import com.sybevex.android.extra.adapter.MemberAdapter
import com.sybevex.android.extra.model.Hashtag
import com.sybevex.android.extra.model.SybevexUser
import com.sybevex.android.network.Fetch
import com.sybevex.android.network.GetImage
import com.sybevex.android.network.Requests
import com.sybevex.android.ui.hashtags.HashtagAddMemberInviteActivity
import com.sybevex.android.ui.hashtags.HashtagAddMemberInviteByEmailActivity

/**
 * Toggle name passed to SybevexUser.hasFeatureToggle to choose between the email invite flow and
 * the standard one.
 */
const val EMAIL_INVITES_FEATURE_NAME = "invite-by-email"

interface AddMemberViewModel {
    /**
     * configureHashtagView reads this to pick the expand-less or expand-more icon.
     */
    var expanded: Boolean
    /**
     * Child count; the child methods below take indexes from 0 until this value.
     */
    fun size(): Int

    fun id(): Long

    fun createView(context: Context): View

    fun configureGroupView(context: Context, view: View)

    fun childAt(index: Int): Any

    fun childIdAt(index: Int): Long

    fun createChildViewAt(context: Context, index: Int): View

    fun configureChildView(context: Context, view: View, index: Int)

    fun type(): Int

    fun childTypeAt(index: Int): Int

    // hashtag view
    fun createHashtagView(context: Context, hashtag: Hashtag): View {
        val view = View.inflate(context, R.layout.hashtag_add_member_list_hashtag_item, null)
        // The tag stores the row kind on the view itself, using the same constants that type() and
        // childTypeAt report.
        view.tag = MemberAdapter.MemberAdapterGroupType.HASHTAG
        return view
    }

    fun configureHashtagView(context: Context, view: View, hashtag: Hashtag) {
        val name = view.findViewById<TextView>(R.id.member_list_item_title)
        val expand = view.findViewById<ImageView>(R.id.member_list_item_expand)
        name.text = hashtag.name()
        expand.setImageResource(if (expanded) R.drawable.ic_expand_less_black_24dp else R.drawable.ic_expand_more_black_24dp)
    }

    // invite view
    private fun useInvitesByEmail(): Boolean {
        // The toggle is read again on every call, once for the layout in createInviteView and
        // again for the activity in configureInviteView.
        return SybevexUser.hasFeatureToggle(EMAIL_INVITES_FEATURE_NAME)
    }

    fun createInviteView(context: Context, hashtag: Hashtag): View {
        val view = View.inflate(context,
            if (useInvitesByEmail())
                R.layout.hashtag_add_member_list_invite_by_email_item
            else
                R.layout.hashtag_add_member_list_invite_item, null)

        view.tag = MemberAdapter.MemberAdapterChildType.INVITE
        return view
    }

    fun configureInviteView(context: Context, view: View, containerHashtag: Hashtag) {
        // The intent is built only when the row is tapped, so the toggle and the current user are
        // read at click time, not at bind time.
        view.setOnClickListener {
            val inviteIntent = Intent(context,
                if (useInvitesByEmail())
                    HashtagAddMemberInviteByEmailActivity::class.java
                else
                    HashtagAddMemberInviteActivity::class.java)

            // The group id, group name and inviter id go to whichever invite activity was chosen
            // as string-keyed extras.
            inviteIntent.putExtra("GROUP_ID", containerHashtag.objectId)
            inviteIntent.putExtra("GROUP_NAME", containerHashtag.name())

            val currentUser = ParseUser.getCurrentUser()

            inviteIntent.putExtra("INVITER_ID", currentUser.objectId)

            context.startActivity(inviteIntent)
        }
    }

    // user view
    fun createUserView(context: Context, user: ParseUser): View {
        val view = View.inflate(context, R.layout.hashtag_add_member_list_user_item, null)
        view.tag = MemberAdapter.MemberAdapterChildType.USER
        return view
    }

    fun configureUserView(context: Context, view: View, user: ParseUser, containerHashtag: Hashtag) {
        val img = view.findViewById<ImageView>(R.id.member_list_item_img)
        val title = view.findViewById<TextView>(R.id.member_list_item_title)
        val btn = view.findViewById<TextView>(R.id.member_list_item_add)

        title.text = user.getString("name")

        try {
            // Both branches set background, text and listener, so a reused view never keeps the
            // previous user's button state.
            if (containerHashtag.isMember(user)) {
                // user is already a member of the group
                btn.background = ResourcesCompat.getDrawable(context.resources, R.drawable.btn_action_grey_small, null)
                btn.text = context.getString(R.string.member)
                // Clearing the listener makes the grey "member" button do nothing when tapped.
                btn.setOnClickListener(null)
            } else {
                // user is not a member of the group
                btn.background = ResourcesCompat.getDrawable(context.resources, R.drawable.btn_action_green_small, null)
                btn.text = context.getString(R.string.add)
                btn.setOnClickListener {
                    // set pending
                    btn.background = ResourcesCompat.getDrawable(context.resources, R.drawable.btn_action_grey_small, null)
                    btn.text = context.getString(R.string.adding) + ".."

                    // add user to hashtag

                    Fetch.user(user)
                        .onSuccessTask {
                            return@onSuccessTask Requests.addUserToHashtag(context, it.result, containerHashtag)
                        }
                        .continueWith({
                            if (it.isFaulted || it.isCancelled) { // failed
                                btn.text = context.getString(R.string.failed)
                            } else if (it.isCompleted) { // success
                                btn.text = context.getString(R.string.added)
                                btn.setOnClickListener(null)
                            }
                        }, Task.UI_THREAD_EXECUTOR)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The default icon goes in first so a reused view does not keep the previous user's
        // picture if neither image source exists.
        img.setImageResource(R.drawable.ic_account_circle_black_36dp)

        // The thumbnail file wins, and the early return skips the "img" URL fallback.
        if (user.getParseFile("thumbnailProfilePicture") != null) {
            GetImage.setImage(context, user.getParseFile("thumbnailProfilePicture"), img)
            return
        }

        if (user.containsKey("img")) {
            GetImage.setImageURL(context, user.getString("img"), img)
        }
    }

    // header view
    fun createHeaderView(context: Context): View {
        val view = View.inflate(context, R.layout.hashtag_add_member_list_header, null)
        view.tag = MemberAdapter.MemberAdapterGroupType.HEADER
        return view
    }

    fun configureHeaderView(context: Context, view: View, text: String) {
        view.findViewById<TextView>(R.id.hashtag_add_member_header_title).text = text
    }
}
