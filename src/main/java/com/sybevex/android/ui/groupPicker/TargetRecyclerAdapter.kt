/*
 * Turns the TargetDataItem rows into draft or target-group holders and binds them, marking target
 * rows checked when their group is in the selected list. The fragment owns both lists and pushes
 * replacements through update, which redraws every row.
 */
package com.sybevex.android.ui.groupPicker

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.extra.model.Hashtag

class TargetRecyclerAdapter(
    private var items: ArrayList<TargetDataItem>,
    private var selected: ArrayList<Hashtag>,
    private val adapterCallback: TargetRecyclerAdapterCallback
    ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var allGroups = ArrayList(items.map {
        when (it.type) {
            TargetDataType.DRAFT_GROUP -> {
                 (it as TargetDataItem.DraftGroupDataItem).group
            }
            else -> {
                (it as TargetDataItem.TargetGroupDataItem).group
            }
        }
    })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // inflate the view for the target item
        val inflater = LayoutInflater.from(parent.context)

        // View types are TargetDataType ordinals from getItemViewType, so DRAFT_GROUP rows get the
        // draft layout and every other value gets the group layout.
        return if (viewType == TargetDataType.DRAFT_GROUP.ordinal) {
            val root = inflater.inflate(R.layout.draft_group_item, parent, false)
            DraftGroupHolder(root, adapterCallback)
        } else {
            val root = inflater.inflate(R.layout.hashtag_text_list_item, parent, false)
            TargetGroupHolder(root, adapterCallback)
        }
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder casts hold because the view type of each position picked the matching holder
        // in onCreateViewHolder.
        when (val item = items[position]) {
            is TargetDataItem.DraftGroupDataItem -> {
                (holder as DraftGroupHolder).bindView(item.group)
            }
            is TargetDataItem.TargetGroupDataItem -> {
                // Membership uses the list's contains, so it depends on how Hashtag defines
                // equality.
                val checked = selected.contains(item.group)
                (holder as TargetGroupHolder).bindView(item.group, checked)
            }
        }
    }

    fun update(data: ArrayList<TargetDataItem>, selections: ArrayList<Hashtag>) {
        items = data
        selected = selections
        notifyDataSetChanged()
    }
}
