package com.sybevex.android.ui.presence.child

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sybevex.android.R
import com.sybevex.android.network.AWSPresignedURL
import com.sybevex.android.network.jsonapi.models.schedule.Relative

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The RelativeHolder class displays the list of emergency contacts as individual table cells in the RecyclerAdapter.
 * Implements the OnClickListener interface and calls the didSelectRelative method of the PresenceChildRecyclerAdapterCallback
 * when a selection is made.
 */
class RelativeHolder(v: View, private val adapterCallback: PresenceChildRecyclerAdapterCallback) : RecyclerView.ViewHolder(v), View.OnClickListener{
    // The UIView of this class.
    private val view = v
    // Emergency Contact for this table cell.
    private var relative: Relative? = null

    // On Create, set the onClickListener of the View to the instance of this class.
    init {
        v.setOnClickListener(this)
    }

    /**
     * On Click, unwrap the emergency contact object and pass to the didSelectRelative method of the PresenceChildRecyclerAdapterCallback.
     *
     * @param v  -> UIView of the cell.
     */
    override fun onClick(v: View) {
        // Stays null until bindView runs, so a click before the first bind does nothing.
        this.relative?.let {
            this.adapterCallback.didSelectRelative(it)
        }
    }

    /**
     * Sets the contact name, relation and profile image of the table cell.
     *
     * @param relative -> Emergency Contact.
     */
    fun bindView(relative: Relative){
        // Kept so that onClick reports the relative this reused holder shows now.
        this.relative = relative

        // sets the Text fields.
        view.findViewById<TextView>(R.id.relativeNameTextView).text = relative.name
        view.findViewById<TextView>(R.id.relativeRelationTextView).text = relative.relation

        // Cancels any Glide load still pending on this recycled image view, so a slow image for an
        // earlier relative cannot land after this bind.
        Glide.with( view.context )
            .clear( view.findViewById<CircleImageView>(R.id.relativeImageView) )

        // sets the image, falling back to the placeholder when there is none.
        relative.image?.let {
            // The person drawable shows while loading. The same drawable is also set directly when
            // the relative has no image.
            Glide.with( view.context )
                .load( AWSPresignedURL( it ) )
                .fitCenter()
                .dontAnimate()
                .diskCacheStrategy( DiskCacheStrategy.ALL )
                .placeholder( R.drawable.person )
                .into( view.findViewById<CircleImageView>(R.id.relativeImageView) )
        } ?: view.findViewById<CircleImageView>(R.id.relativeImageView).setImageResource( R.drawable.person )

    }
}
