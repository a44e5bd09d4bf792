/*
 * Binds one picker list row to either a child entry or a section header, and turns taps on a child
 * row into a callback. The holder keeps the last child it was bound to, so a click reports
 * whichever child the view currently shows. Header holders never get a child bound, so tapping
 * them does nothing.
 */
package com.sybevex.android.ui.schedule.childpicker

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sybevex.android.R
import com.sybevex.android.network.AWSPresignedURL
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild

import de.hdodenhof.circleimageview.CircleImageView

class ChildHolder (v: View, private val adapterCallback: ScheduleChildPickerRecyclerAdapterCallback) : RecyclerView.ViewHolder(v), View.OnClickListener {
    /**
     * Null until bindChild runs, and it stays null for header rows, which makes onClick a no-op
     * for them.
     */
    private var child: ScheduleChild? = null
    private var view: View = v

    init {
        v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val selectedChild = this.child
        if (selectedChild != null) {
            adapterCallback.didSelectChild(selectedChild)
        }
    }

    fun bindChild(child: ScheduleChild) {
        this.child = child

        // Recycled views may still have an earlier child's image load pending, so it is cancelled
        // before the new image or placeholder is set.
        Glide.with(view.context)
            .clear(view.findViewById<CircleImageView>(R.id.childImageView))

        val currentChild = this.child
        if (currentChild != null) {
            val imageURLString = currentChild.image
            // With no image URL, the person drawable is set directly, so a reused row never keeps
            // the previous child's picture.
            if (imageURLString != null) {
                val url = AWSPresignedURL(imageURLString)
                Glide.with(this.view.context)
                    .load(url)
                    .fitCenter()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.person)
                    .into(view.findViewById(R.id.childImageView))
            }
            else {
                view.findViewById<CircleImageView>(R.id.childImageView).setImageResource(R.drawable.person)
            }

            // Name
            val name = view.findViewById<TextView>(R.id.childNameTextView)
            name.text = currentChild.name
        }
    }

    fun bindHeader(title: Int) {
        val titleLabel = view.findViewById<TextView>(R.id.headerTextView)
        // The title is a string resource id, not text, and is resolved through the item view's
        // context.
        titleLabel.text = itemView.context.getString(title)
    }
}
