/*
 * Row holder for a selectable target group: bindView fills the title, radio state and member line,
 * and a tap forwards the stored group to didSelectTarget.
 */
package com.sybevex.android.ui.groupPicker

import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.parse.ParseUser
import com.sybevex.android.R
import com.sybevex.android.extra.model.Hashtag

class TargetGroupHolder (private val view: View, private val adapterCallback: TargetRecyclerAdapterCallback): RecyclerView.ViewHolder(view), View.OnClickListener {

    private var group: Hashtag? = null

    init {
        view.setOnClickListener(this)
    }

    fun bindView(group: Hashtag, checked: Boolean) {
        this.group = group

        view.findViewById<TextView>(R.id.hashtag_select_list_item_title).text = group.name()
        // Checked state comes from the adapter, so the radio only changes after the fragment
        // updates and the adapter rebinds.
        view.findViewById<RadioButton>(R.id.hashtag_select_list_item_radio).isChecked = checked

        var names = itemView.context.getString(R.string.you)
        // Members other than the current user are appended by first name after the you string, so
        // two other members give that string followed by ", A, B".
        group.members().forEach { user ->
            if (user.objectId != ParseUser.getCurrentUser().objectId) {
                names += ", " + user.getString("firstName")
            }
        }

        view.findViewById<TextView>(R.id.hashtag_select_list_item_user).text = names
    }

    override fun onClick(v: View) {
        group?.let { adapterCallback.didSelectTarget(it) }
    }
}
