package com.sybevex.android.ui.feed.post.seen

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sybevex.android.R
import com.sybevex.android.network.AWSPresignedURL
import com.sybevex.android.network.jsonapi.models.feed.DataPostSeenUser

import de.hdodenhof.circleimageview.CircleImageView

class UserHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    // Render the item.
    fun bind(user: DataPostSeenUser) {
        // Show the user's name.
        val textView = view.findViewById<TextView>(R.id.postSeenUserTextView)
        textView.text = user.name


        // Clear the glide image view to prevent two different images getting
        // concatenated to create a bad UI.
        Glide.with(view.context).clear(view.findViewById<CircleImageView>(R.id.postSeenUserImageView))

        // If an image exists, set it.
        val imageUrl = user.image
        if (imageUrl != null) {
            // The person drawable shows while the image loads. DiskCacheStrategy.ALL caches both
            // the source data and the transformed result.
            val glide = Glide.with(view.context)
                    .load(AWSPresignedURL(imageUrl))
                    .fitCenter()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.person)
                    .into(view.findViewById<CircleImageView>(R.id.postSeenUserImageView))
            if (glide == null) {
                view.findViewById<CircleImageView>(R.id.postSeenUserImageView).setImageResource(R.drawable.person)
            }
        } // If an image does not exist, set the default person image.
        else {
            // Without an image URL the default image is set directly, so a recycled row never
            // keeps an old photo.
            view.findViewById<CircleImageView>(R.id.postSeenUserImageView).setImageResource(R.drawable.person)
        }
    }
}
