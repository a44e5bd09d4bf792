/*
 * A form row with an editable title. Every change sends the full text to didUpdateTitle, and
 * bindView fills the field.
 */
package com.sybevex.android.ui.calendar.event.edit

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R

class CalendarEventTitleHolder(private val view: View,
                               private val adapterCallback: CalendarEventEditAdapterCallback)
    : RecyclerView.ViewHolder(view) {

    /**
     * Created once and attached in init, so rebinding a recycled holder adds no extra listener.
     */
    private val textWatcher = object : TextWatcher{

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            this@CalendarEventTitleHolder.adapterCallback.didUpdateTitle(s.toString())
        }
    }

    init{
        val titleEditText = view.findViewById<EditText>(R.id.titleEditText)
        titleEditText.addTextChangedListener(textWatcher)
    }

    fun bindView(title: String?){
        val titleEditText = view.findViewById<EditText>(R.id.titleEditText)
        // setText fires the watcher, so binding echoes the title back to the callback. A null
        // title gives an empty string.
        titleEditText.setText(title)
    }

}
