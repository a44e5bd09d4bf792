/*
 * A form row with an editable description. Every change sends the whole current text to the
 * callback, and bindView fills the field.
 */
package com.sybevex.android.ui.calendar.event.edit

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.R

class CalendarEventDescriptionHolder(private val view: View,
                                     private val adapterCallback: CalendarEventEditAdapterCallback )
    : RecyclerView.ViewHolder(view){

    /**
     * One watcher is created per holder and added once in init, so recycling the holder does not
     * stack listeners.
     */
    private val textWatcher = object: TextWatcher{

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}

        // This runs on each edit and passes the full text, not just the changed part.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            adapterCallback.didUpdateDescription(s.toString())
        }

    }

    init{
        val descriptionEditText = view.findViewById<EditText>(R.id.descriptionEditText)
        descriptionEditText.addTextChangedListener(textWatcher)
    }

    fun bindView(description: String?){
        val descriptionEditText = view.findViewById<EditText>(R.id.descriptionEditText)
        // setText also triggers the watcher, so binding reports the bound value back through
        // didUpdateDescription. A null description arrives there as an empty string.
        descriptionEditText.setText(description)
    }

}
