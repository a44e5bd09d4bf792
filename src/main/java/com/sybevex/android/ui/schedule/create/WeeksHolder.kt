package com.sybevex.android.ui.schedule.create

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

/**
 * Holder for the comma-separated weeks field. It reports partial lists while the user types and a
 * final list when the done action fires.
 */
class WeeksHolder(
    v: View,
    // Adapter callback
    private var adapterCallback: CreateScheduleRecyclerAdapterCallback
) : RecyclerView.ViewHolder(v) {

    // View
    private val view = v

    // Text watcher listener
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) { }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
        // Runs on every edit. bindView detaches this watcher before setText, so rebinding does not
        // report. For example, "1, 2,,3" and "1 2 3" give [1, 2, 3], because blank entries are dropped.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Convert text to weeks
            val weeks = s.split(',', ' ')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapNotNull { it.toIntOrNull() }
            // Pass on (do not validate or format at this point)
            adapterCallback.didEnterPartialWeeks(weeks)
        }
    }

    /* Bind view -------------------------------------------------------------------------------- */
    fun bindView(weeks: ArrayList<Int>) {
        // Clear listener
        view.findViewById<EditText>(R.id.weeksValueEditText).removeTextChangedListener(textWatcher)
        // Format weeks for editing
        val formattedWeeks: String = weeks.joinToString { it.toString() }
        // Set text
        view.findViewById<EditText>(R.id.weeksValueEditText).setText(formattedWeeks)
        // Listen if the done action button is tapped
        view.findViewById<EditText>(R.id.weeksValueEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                val isDone = actionId == EditorInfo.IME_ACTION_DONE

                if (isDone) {
                    // An empty field still calls didEnterWeeks, with an empty list, rather than
                    // skipping the callback.
                    if (v.text.isNotEmpty()) {
                        // Parse string into weeks
                        val weeks = v.text.split(',', ' ') // Comma or space separated
                            .map { it.trim() } // Trim white space
                            .filter { it.isNotEmpty() } // Remove empty strings
                            .map { it.toIntOrNull() } // Convert to numeric
                        // Pass on weeks
                        if (null !in weeks) adapterCallback.didEnterWeeks(weeks.filterNotNull())
                    } else {
                        // Update
                        adapterCallback.didEnterWeeks(emptyList())
                    }
                }

                // Returning true only for done consumes that action. Other actions fall through to
                // default handling.
                return isDone
            }
        })
        // Reset listener
        view.findViewById<EditText>(R.id.weeksValueEditText).addTextChangedListener(textWatcher)
    }

}
