/*
 * Shows PostTag items in a RecyclerView, one row each with the tag's name, its text and a
 * parent-category label. Assigning tags replaces the whole list and rebinds every row. The
 * activity is used only to format the parent label from a string resource.
 */
package com.sybevex.android.extra.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R
import com.sybevex.android.extra.model.PostTag

class PostTagAdapter(val activity: Activity) : RecyclerView.Adapter<PostTagAdapter.ViewHolder>() {

    /**
     * The list of tags displayed by this adapter.
     */
    var tags: List<PostTag> = listOf()
        set(value) {
            field = value
            // There is no diffing, so even a one-item change rebinds all visible rows.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself, and passing parent
        // still applies its layout params.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.tag_detail_item, parent, false)
        return ViewHolder(
            itemView,
            itemView.findViewById(R.id.tag_view),
            itemView.findViewById(R.id.description_view),
            itemView.findViewById(R.id.parent_view)
        )
    }

    override fun getItemCount() = tags.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tagView.text = tags[position].name
        holder.descriptionView.text = tags[position].text
        // When there is no parent, the text is set to null, which clears any label left on a
        // recycled row. For a parent named "Sports", the label is "Sports" inserted into
        // category_tags_title.
        holder.parentView.text = tags[position].parent?.name?.let {
            activity.getString(R.string.category_tags_title, it)
        }
    }

    /** ViewHolder class for a single item in the RecyclerView */
    class ViewHolder(
        itemView: View,
        val tagView: TextView,
        val descriptionView: TextView,
        val parentView: TextView
    ) : RecyclerView.ViewHolder(itemView)
}
