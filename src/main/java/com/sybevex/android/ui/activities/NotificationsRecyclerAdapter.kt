/*
 * Binds the fragment's DataItem list to rows of notification_rv_item. Each holder receives the
 * callback, so taps on a row reach the fragment. update swaps in a whole new list and redraws
 * every row.
 */
package com.sybevex.android.ui.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R
import java.util.ArrayList

class NotificationsRecyclerAdapter constructor(private var items: ArrayList<DataItem>, private val adapterCallback: NotificationRecyclerAdapterCallback) :
    RecyclerView.Adapter<NotificationHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.notification_rv_item, parent, false)
        return NotificationHolder(view, adapterCallback)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: NotificationHolder, position: Int) {
        val dataItem = items[position]

        when (dataItem) {
            is DataItem.NotificationDataItem -> holder.bindObject(dataItem.notification)
        }
    }

    fun update(data: ArrayList<DataItem>) {
        items = data
        notifyDataSetChanged()
    }

    /**
     * The item type's ordinal is returned, but onCreateViewHolder ignores viewType and always
     * inflates the same layout.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.ordinal
}
