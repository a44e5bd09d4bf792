package com.sybevex.android.ui.presence.day

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sybevex.android.R
import com.sybevex.android.common.setSafeOnClickListener
import com.sybevex.android.network.AWSPresignedURL
import com.sybevex.android.network.jsonapi.models.presence.Child

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The ChildHolder class is the instance for displaying a child in the cell of the recycler view in PresenceDayActivity.
 * Sets a safe click listener on the cell and displays the child in it.
 * When the cell is pressed, the didSelectChild method of the adapter callback is called.
 */
class ChildHolder(view: View, private var adapterCallback: PresenceDayRecyclerAdapterCallback) : RecyclerView.ViewHolder(view){
    // View of the class
    private val view = view
    // Reference to the child object
    private var child: Child? = null

    // On Create sets the click listener of the cell and when the cell is clicked
    // calls the didSelectChild method of the adapter callback.
    init {
        view.setSafeOnClickListener {
            // trigger the did select method of the adapter callback
            this.child?.selfURL()?.let {
                // Ignored before bindChild, or when the child has no self URL. The callback gets
                // the URL, not the Child object.
                adapterCallback.didSelectChild(it)
            }
        }
    }

    /**
     * Sets the respective view fields in the cell.
     *
     * @param child -> Reference to child object.
     */
    fun bindChild(child: Child){
        this.child = child

        // Cancels any pending Glide load on the recycled image view, so an earlier child's photo
        // cannot appear in this cell.
        Glide.with( view.context )
            .clear( view.findViewById<CircleImageView>(R.id.childImageView) )

        // sets the image view, falling back to the placeholder when there is none.
        child.image?.let {
            Glide.with( view.context )
                .load( AWSPresignedURL( it) )
                .fitCenter()
                .dontAnimate()
                .diskCacheStrategy( DiskCacheStrategy.ALL )
                .placeholder( R.drawable.person )
                .into( view.findViewById<CircleImageView>(R.id.childImageView) )
        } ?: view.findViewById<CircleImageView>(R.id.childImageView).setImageResource( R.drawable.person )

        // sets the name
        view.findViewById<TextView>(R.id.childNameTextView).text = child.name

        // sets the time present
        if (child.presence != "absent") {
            // Exact, case-sensitive match. Only children whose presence is not "absent" get their
            // time written; the field is cleared otherwise.
            view.findViewById<TextView>(R.id.childTimeTextView).text = child.displayTime
        } else {
            view.findViewById<TextView>(R.id.childTimeTextView).text = ""
        }

        // displays the messages badge icon if there are messages to view by the parent
        child.getMessages()?.let { messages ->
            if (messages.size > 0) {
                // A null message list leaves the badge as it was. An empty list hides it with
                // INVISIBLE, which keeps its space.
                view.findViewById<ImageView>(R.id.badgeView).visibility = View.VISIBLE
            }else{
                view.findViewById<ImageView>(R.id.badgeView).visibility = View.INVISIBLE
            }
        }
    }
}
