/*
 * Binds one labeled text row of the relative form and forwards every edit to the adapter callback.
 * bindView fills in label, hint and text, sets linking and focus by mode, then adds a new
 * TextWatcher whose captured row type picks which callback method receives the field's full
 * current text. The watcher from the previous binding is kept in a field so it can be removed
 * before the next one is added.
 */
package com.sybevex.android.ui.relative

import android.text.Editable
import android.text.TextWatcher
import android.text.util.Linkify
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

internal class FieldHolder(v: View, adapterCallback: RelativeRecyclerAdapterCallback): RecyclerView.ViewHolder(v) {

    private var view: View
    private var adapterCallback: RelativeRecyclerAdapterCallback
    /**
     * Last watcher added by bindView; null until the first binding.
     */
    private var textWatcher: TextWatcher? = null

    init {
        this.view = v
        this.adapterCallback = adapterCallback
    }

    fun bindView(
        label: String, 
        placeholder: String, 
        value: String?, 
        type: DataItemType, 
        mode: RelativeMode
    ) {
        val textView: TextView = view.findViewById(R.id.fieldTextView) as TextView
        // The label is reset on every bind, so a star added to a name row in edit mode does not
        // stay when the holder is later bound in view mode.
        textView.text = label
        val editText: EditText = view.findViewById(R.id.fieldEditText) as EditText
        // Removed before the text is set, so filling in the stored value is not reported back as
        // typing, and a recycled holder's old watcher cannot report under its previous row type.
        textWatcher?.let { editText.removeTextChangedListener(it) }
        editText.hint = placeholder
        if (value != null) {
            editText.text = Editable.Factory.getInstance().newEditable(value)
        }

        if (mode == RelativeMode.EDIT || mode == RelativeMode.NEW) {
            Linkify.addLinks(editText, 0)
            // The name is marked as a required field while editing
            if (type == DataItemType.NAME) {
                val s: String = label + " *"
                textView.text = s
            }
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
        } else if (mode == RelativeMode.VIEW) {
            if (type == DataItemType.EMAIL) {
                Linkify.addLinks(editText, Linkify.EMAIL_ADDRESSES)
            } else if (type == DataItemType.PHONE1 || type == DataItemType.PHONE2) {
                Linkify.addLinks(editText, Linkify.PHONE_NUMBERS)
            }
            editText.isFocusable = false
        }

        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                when (type) {
                    DataItemType.NAME -> adapterCallback.didTypeName(view.findViewById<EditText>(R.id.fieldEditText).text.toString())
                    DataItemType.RELATION -> adapterCallback.didTypeRelation(view.findViewById<EditText>(R.id.fieldEditText).text.toString())
                    DataItemType.EMAIL -> adapterCallback.didTypeEmail(view.findViewById<EditText>(R.id.fieldEditText).text.toString())
                    DataItemType.PHONE1 -> adapterCallback.didTypePhone1(view.findViewById<EditText>(R.id.fieldEditText).text.toString())
                    DataItemType.PHONE2 -> adapterCallback.didTypePhone2(view.findViewById<EditText>(R.id.fieldEditText).text.toString())
                    else -> { }
                }
            }
        }
        textWatcher = watcher
        editText.addTextChangedListener(watcher)
    }
}
