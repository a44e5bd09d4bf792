/*
 * Feeds a list of DataItem rows to a RecyclerView in one RelativeMode. getItemViewType returns the
 * item's type ordinal, onCreateViewHolder turns that ordinal into a field or photo layout and
 * holder, and onBindViewHolder casts the holder by the item's class and passes its values plus the
 * current mode. update swaps list and mode together and rebinds everything, which is how a mode
 * change reaches rows already on screen.
 */
package com.sybevex.android.ui.relative

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

import java.util.ArrayList

internal class RelativeRecyclerAdapter(
    private var items: ArrayList<DataItem>,
    private var mode: RelativeMode,
    private val adapterCallback: RelativeRecyclerAdapterCallback
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Assigned in every branch below, so reading it at the return always succeeds.
        lateinit var holder: RecyclerView.ViewHolder

        // Example: a FieldItemEmail has type EMAIL, ordinal 3, so it gets the field layout with an
        // email keyboard; the five field kinds share one layout and differ only in the input type
        // set here.
        if (viewType ==  DataItemType.NAME.ordinal) {
            val view: View = inflater.inflate(R.layout.relative_rv_field, parent, false)
            view.findViewById<EditText>(R.id.fieldEditText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
            holder = FieldHolder(view, adapterCallback)
        } else if (viewType == DataItemType.RELATION.ordinal) {
            val view: View = inflater.inflate(R.layout.relative_rv_field, parent, false)
            view.findViewById<EditText>(R.id.fieldEditText).inputType = InputType.TYPE_CLASS_TEXT
            holder = FieldHolder(view, adapterCallback)
        } else if (viewType == DataItemType.EMAIL.ordinal) {
            val view: View = inflater.inflate(R.layout.relative_rv_field, parent, false)
            view.findViewById<EditText>(R.id.fieldEditText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            holder = FieldHolder(view, adapterCallback)
        } else if (viewType == DataItemType.PHONE1.ordinal) {
            val view: View = inflater.inflate(R.layout.relative_rv_field, parent, false)
            view.findViewById<EditText>(R.id.fieldEditText).inputType = InputType.TYPE_CLASS_PHONE
            holder = FieldHolder(view, adapterCallback)
        } else if (viewType == DataItemType.PHONE2.ordinal) {
            val view: View = inflater.inflate(R.layout.relative_rv_field, parent, false)
            view.findViewById<EditText>(R.id.fieldEditText).inputType = InputType.TYPE_CLASS_PHONE
            holder = FieldHolder(view, adapterCallback)
        } else {
            val view: View = inflater.inflate(R.layout.relative_rv_photo, parent, false)
            holder = PhotoHolder(view, adapterCallback)
        }

        return holder
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: DataItem = items.get(position)
        // The casts hold because each subclass fixes its type and the type decides the holder; a
        // new DataItem subclass needs matching branches here and in onCreateViewHolder.
        if (item is DataItem.PhotoItem) {
            val h: PhotoHolder = holder as PhotoHolder
            h.bindView(item.imageURL, item.bitmap, mode)
        } else if (item is DataItem.FieldItemName) {
            val h: FieldHolder = holder as FieldHolder
            h.bindView(item.label, item.placeholder, item.value, DataItemType.NAME, mode)
        } else if (item is DataItem.FieldItemRelation) {
            val h: FieldHolder = holder as FieldHolder
            h.bindView(item.label, item.placeholder, item.value, DataItemType.RELATION, mode)
        } else if (item is DataItem.FieldItemEmail) {
            val h: FieldHolder = holder as FieldHolder
            h.bindView(item.label, item.placeholder, item.value, DataItemType.EMAIL, mode)
        } else if (item is DataItem.FieldItemPhone1) {
            val h: FieldHolder = holder as FieldHolder
            h.bindView(item.label, item.placeholder, item.value, DataItemType.PHONE1, mode)
        } else if (item is DataItem.FieldItemPhone2) {
            val h: FieldHolder = holder as FieldHolder
            h.bindView(item.label, item.placeholder, item.value, DataItemType.PHONE2, mode)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items.get(position).type.ordinal
    }

    /**
     * The list is replaced by reference, not copied; notifyDataSetChanged rebinds every visible
     * row with the new mode.
     */
    fun update(data: ArrayList<DataItem>, mode: RelativeMode) {
        this.mode = mode
        items = data
        notifyDataSetChanged()
    }
}
