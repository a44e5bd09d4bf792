/*
 * Shows the relative's photo as a circular image and reports taps on it or on its edit label
 * through the callback. The constructor wires both views to the holder's onClick; bindView clears
 * any pending Glide request for the image view, then shows a bitmap, a remote image or the person
 * drawable, and enables or hides the edit controls by mode.
 */
package com.sybevex.android.ui.relative

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sybevex.android.R
import com.sybevex.android.network.AWSPresignedURL

import de.hdodenhof.circleimageview.CircleImageView

internal class PhotoHolder(v: View, adapterCallback: RelativeRecyclerAdapterCallback): RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View
    private var adapterCallback: RelativeRecyclerAdapterCallback

    init {
        this.view =  v
        this.adapterCallback = adapterCallback

        val imageView: CircleImageView = v.findViewById(R.id.relativeImageView) as CircleImageView
        imageView.setOnClickListener(this)
        val editTextView: TextView = v.findViewById(R.id.editTextView) as TextView
        editTextView.setOnClickListener(this)
    }

    /**
     * Both clickable views lead to the same didSelectPhoto call; in view mode they are disabled,
     * so taps do not reach this method.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.relativeImageView -> {
                this.adapterCallback.didSelectPhoto()
            }
            R.id.editTextView -> {
                this.adapterCallback.didSelectPhoto()
            }
        }

    }

    fun bindView(imageURL: String?, bitmap: Bitmap?, mode: RelativeMode) {
        // Clearing first stops a request started for an earlier row from finishing into this
        // recycled view.
        Glide.with(view.context).clear(view.findViewById<CircleImageView>(R.id.relativeImageView))
        // With no bitmap and a URL, Glide loads the URL through AWSPresignedURL with disk caching
        // and the person drawable as placeholder; with neither, the drawable is set directly.
        if (bitmap == null && (imageURL == null || Glide.with(view.context).load(AWSPresignedURL(imageURL)).fitCenter().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.person)
                .into(view.findViewById<CircleImageView>(R.id.relativeImageView)) == null))
            view.findViewById<CircleImageView>(R.id.relativeImageView).setImageResource(R.drawable.person)
        // A bitmap held in the item is shown instead of the URL, which is then not requested.
        if (bitmap != null) {
            view.findViewById<CircleImageView>(R.id.relativeImageView).setImageBitmap(bitmap)
        }
        if (mode == RelativeMode.EDIT) {
            view.findViewById<CircleImageView>(R.id.relativeImageView).isEnabled = true
            view.findViewById<TextView>(R.id.editTextView).isEnabled = true
            view.findViewById<TextView>(R.id.editTextView).visibility = View.VISIBLE
        } else if (mode == RelativeMode.VIEW) {
            view.findViewById<CircleImageView>(R.id.relativeImageView).isEnabled = false
            view.findViewById<TextView>(R.id.editTextView).isEnabled = false
            view.findViewById<TextView>(R.id.editTextView).visibility = View.INVISIBLE
        }
    }
}
