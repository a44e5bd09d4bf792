/*
 * Lets the user write or edit the free-text message for a schedule day and sends it back to the
 * caller. The starting text comes from the MESSAGE extra, and the edit field takes focus at once
 * so the keyboard opens. Save returns the field's text under the same key with RESULT_OK. Cancel
 * only goes back without setting a result, so the caller gets RESULT_CANCELED and its message
 * stays unchanged.
 */
package com.sybevex.android.ui.schedule.day

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R

class ScheduleDayMessageActivity: SybevexActivity(), View.OnClickListener {

    companion object {
        const val MESSAGE_KEY = "MESSAGE"
    }

    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.extras != null) {
            message = intent.getSerializableExtra(MESSAGE_KEY) as? String
        }

        setContentView(R.layout.schedule_create_message)
        findViewById<View>(R.id.createMessageToolbar).findViewById<TextView>(R.id.titleTextView).text = getString(R.string.schedule_create_message_title)
        findViewById<View>(R.id.createMessageToolbar).findViewById<Button>(R.id.saveButton).setOnClickListener(this)
        findViewById<View>(R.id.createMessageToolbar).findViewById<Button>(R.id.cancelButton).setOnClickListener(this)
        message?.let {
            findViewById<EditText>(R.id.createMessageEditText).text = Editable.Factory.getInstance().newEditable(it)
        }

        // post runs showKeyboard later from the view's queue, not inside the focus callback
        // itself.
        findViewById<EditText>(R.id.createMessageEditText).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<EditText>(R.id.createMessageEditText).post {
                    showKeyboard(this)
                }
            }
        }
        // The listener is set before this call, so it sees this first gain of focus.
        findViewById<EditText>(R.id.createMessageEditText).requestFocus()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    override fun onClick(view: View?) {
        view?.let {
            when (it.id) {
                R.id.cancelButton -> {
                    hideKeyboard(this)
                    // Both buttons hide the keyboard first and act 300 ms later on the main
                    // thread.
                    Handler().postDelayed(Runnable {
                        onBackPressed()
                    }, 300)
                }
                R.id.saveButton -> {
                    hideKeyboard(this)
                    Handler().postDelayed(Runnable {
                        saveMessage()
                    }, 300)
                }
            }
        }
    }

    private fun saveMessage() {
        val result = Intent()
        // The text is never null; a blank field returns an empty string.
        result.putExtra(MESSAGE_KEY, findViewById<EditText>(R.id.createMessageEditText).text.toString())
        setResult(Activity.RESULT_OK, result)
        this.finish()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }
}
