/*
 * Shows one child's presence row: photo, status label, action button text, and check-in and
 * check-out time lines, each worked out from the child's presence string. bindChild stores the
 * child and rewrites every view on each call, so a recycled row keeps nothing from its previous
 * child. The check button sends taps to the adapter callback.
 */
package com.sybevex.android.ui.presence.child

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sybevex.android.R
import com.sybevex.android.network.AWSPresignedURL
import com.sybevex.android.network.jsonapi.models.presence.Child

import de.hdodenhof.circleimageview.CircleImageView

class ChildHolder(v: View, private val adapterCallback: PresenceChildRecyclerAdapterCallback) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v
    private var child: Child? = null

    init {
        v.findViewById<Button>(R.id.checkButton).setOnClickListener(this)
    }

    /**
     * Only checkButton registers this listener, so only that id is matched. didSelectCheck takes
     * no argument, so the receiver must already know which child the row shows.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.checkButton -> {
                adapterCallback.didSelectCheck()
            }
        }
    }

    fun bindChild(child: Child) {
        this.child = child
        // Cancels any Glide request still attached to this recycled image view, so a slow load for
        // an earlier child cannot land in this row after rebinding.
        Glide.with(view.context).clear(view.findViewById<CircleImageView>(R.id.childImageView))
        // With an image key, loads it through AWSPresignedURL with full disk caching and the
        // person drawable as placeholder. Without one, sets the person drawable directly.
        child.image?.let { image ->
            Glide.with(view.context).load(AWSPresignedURL(image)).fitCenter().dontAnimate().diskCacheStrategy(
                DiskCacheStrategy.ALL).placeholder(R.drawable.person).into(view.findViewById<CircleImageView>(R.id.childImageView))
        } ?: run {
            view.findViewById<CircleImageView>(R.id.childImageView).setImageResource(R.drawable.person)
        }
        // An unrecognised presence value leaves the status text blank.
        view.findViewById<TextView>(R.id.statusTextView).text =
            when (child.presence) {
                "absent" -> itemView.context.getString(R.string.presence_child_status_absent)
                "checked-in" -> itemView.context.getString(R.string.presence_child_status_checked_in)
                "checked-out" -> itemView.context.getString(R.string.presence_child_status_checked_out)
                "scheduled" -> itemView.context.getString(R.string.presence_child_status_scheduled)
                else -> ""
            }
        // Only "checked-in" offers check-out. Absent, checked-out and scheduled all offer
        // check-in, and any other value gives a blank label.
        view.findViewById<Button>(R.id.checkButton).text =
            when (child.presence) {
                "absent" -> itemView.context.getString(R.string.presence_child_button_check_in)
                "checked-in" -> itemView.context.getString(R.string.presence_child_button_check_out)
                "checked-out" -> itemView.context.getString(R.string.presence_child_button_check_in)
                "scheduled" -> itemView.context.getString(R.string.presence_child_button_check_in)
                else -> ""
            }

        // The label followed by " -" is used when there is no check-in time, and also for absent
        // or unknown presence even when a time exists.
        val defaultCheckIn = itemView.context.getString(R.string.presence_child_time_check_in) + " -"
        child.checkInDisplayTime?.let {
            val scheduled = itemView.context.getString(R.string.presence_child_time_check_in) + " " + it
            val checkedIn = itemView.context.getString(R.string.presence_child_time_checked_in) + " " + it

            // Example: with time "08:15", scheduled shows the check-in label then " 08:15".
            // Checked-in and checked-out both use the checked-in label with 08:15. Absent still
            // shows the dash.
            val time = when (child.presence) {
                "absent" -> defaultCheckIn
                "scheduled" -> scheduled
                "checked-in" -> checkedIn
                "checked-out" -> checkedIn
                else -> defaultCheckIn
            }

            view.findViewById<TextView>(R.id.checkInTextView).text = time
        } ?: run {
           view.findViewById<TextView>(R.id.checkInTextView).text = defaultCheckIn
       }

        val defaultCheckOut = itemView.context.getString(R.string.presence_child_time_check_out) + " -"
        child.checkOutDisplayTime?.let {
            val scheduled = itemView.context.getString(R.string.presence_child_time_check_out) + " " + it
            val checkedOut = itemView.context.getString(R.string.presence_child_time_checked_out) + " " + it

            // A checked-in child still shows the planned check-out time under the check-out label.
            // Only checked-out switches to the checked-out label.
            val time = when (child.presence) {
                "absent" -> defaultCheckOut
                "scheduled" -> scheduled
                "checked-in" -> scheduled
                "checked-out" -> checkedOut
                else -> defaultCheckOut
            }

            view.findViewById<TextView>(R.id.checkOutTextView).text = time
        } ?: run {
            view.findViewById<TextView>(R.id.checkOutTextView).text = defaultCheckOut
        }
    }
}
