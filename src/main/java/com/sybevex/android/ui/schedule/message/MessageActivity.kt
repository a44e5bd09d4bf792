/*
 * Lets the user create, edit or delete a text message that belongs either to a child or to a
 * schedule date, with the mode picked from the launching intent's extras. A create URL means a new
 * message is created. Otherwise the existing message's own URL is edited, or deleted when the
 * field is empty. Each backend write is followed by a fetch of the owning child or date, which is
 * returned as the activity result before the screen finishes. A busy dialog is stored in loader
 * when a request starts and is dismissed on the UI thread by whichever success or failure handler
 * ends the chain.
 */
package com.sybevex.android.ui.schedule.message

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.network.jsonapi.backend.BackendPresence
import com.sybevex.android.network.jsonapi.backend.BackendSchedule
import com.sybevex.android.network.jsonapi.backend.CallbackDate
import com.sybevex.android.network.jsonapi.backend.CallbackPost
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject
import com.sybevex.android.network.jsonapi.models.presence.Child
import com.sybevex.android.network.jsonapi.models.schedule.Message
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate

import moe.banana.jsonapi2.ObjectDocument

import java.io.Serializable

class MessageActivity : SybevexActivity(), View.OnClickListener {

    companion object {
        /**
         * CHILD_KEY and DATE_KEY only carry results back to the caller. CREATE_MESSAGE_URL_KEY is
         * read as input and also written into the child result.
         */
        public const val CHILD_KEY = "CHILD"

        public const val CHILD_URL_KEY = "CHILD_URL"
        public const val CREATE_MESSAGE_URL_KEY = "CREATE_MESSAGE_URL"
        public const val DATE_URL_KEY = "DATE_URL"
        public const val DATE_KEY = "DATE"
        public const val MESSAGE_KEY = "MESSAGE"
    }

    /**
     * When non-null, together with childURL or dateURL, the save button creates a new message
     * instead of editing one.
     */
    private var createMessageURL: String? = null
    /**
     * The message being edited. Its text pre-fills the field, and its selfURL() is the target for
     * edit and delete.
     */
    private var message: Message? = null
    /**
     * childURL is always checked before dateURL, so if both are set the child path is used.
     */
    private var dateURL: String? = null
    private var childURL: String? = null

    /**
     * Replaced by each request method and dismissed by handleChildSuccess, handleDateSuccess or
     * handleFailure.
     */
    private var loader: BusyDialogFragment? = null
    /**
     * True only between a save tap and its delayed runnable, so extra taps within those 300 ms are
     * ignored.
     */
    private var savePending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if we have any extras
        if(intent.extras != null) {
            // The as? casts turn a missing extra, or one of the wrong type, into null instead of
            // throwing.
            createMessageURL = getIntent()?.getSerializableExtra(CREATE_MESSAGE_URL_KEY) as? String
            message = getIntent()?.getSerializableExtra(MESSAGE_KEY) as? Message
            dateURL = getIntent()?.getSerializableExtra(DATE_URL_KEY) as? String
            childURL = getIntent()?.getSerializableExtra(CHILD_URL_KEY) as? String
        }

        // Set layout
        setContentView(R.layout.schedule_create_message)

        // Add title
        val title = findViewById<View>(R.id.createMessageToolbar)
        // The title text view is looked up inside the toolbar view rather than at the activity
        // level.
        val titleTextView = title.findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = getString(R.string.schedule_create_message_title)

        // Allow saving
        val createMessageToolbar = findViewById<View>(R.id.createMessageToolbar)
        val saveButton = createMessageToolbar.findViewById<Button>(R.id.saveButton)
        saveButton.setOnClickListener(this)

        // Allow canceling
        val cancelButton = createMessageToolbar.findViewById<Button>(R.id.cancelButton)
        cancelButton.setOnClickListener(this)

        // Load text into editview
        message?.let { message ->
            message.message?.let { msg ->
                val createMessageET = findViewById<EditText>(R.id.createMessageEditText)
                // Only runs in edit mode with non-null message text, so the user starts from the
                // existing message.
                val editable = Editable.Factory.getInstance().newEditable(msg)
                createMessageET.setText(editable)
            }
        }

        // Show keyboard if the editview is selected
        val createMessageET = findViewById<EditText>(R.id.createMessageEditText)
        // The keyboard call is posted to the view's queue, so it runs after the focus change has
        // been handled rather than during it.
        createMessageET.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) findViewById<EditText>(R.id.createMessageEditText).post {
                    showKeyboard(this@MessageActivity)
                }
            }
        }

        // Require our focus to be on the createMessageET
        findViewById<EditText>(R.id.createMessageEditText).requestFocus()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the reverse slide animation. The cancel path and the finish paths below use the
        // same pair.
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cancelButton -> {
                // The keyboard is hidden first, and leaving is delayed 300 ms.
                hideKeyboard(this)
                val h = Handler()
                h.postDelayed(object : Runnable {
                    override fun run() {
                        onBackPressed()
                    }
                }, 300)
            }
            R.id.saveButton -> {
                // The text is read inside the delayed runnable, so it reflects the field when the
                // delay ends, not at the tap.
                if (savePending) return
                savePending = true
                hideKeyboard(this)
                val h = Handler()
                h.postDelayed(object : Runnable {
                    override fun run() {
                        savePending = false
                        val editText = findViewById<EditText>(R.id.createMessageEditText)
                        // messageText only chooses between edit and delete below. The create
                        // branch sends whatever the field holds, empty text included. That branch
                        // returns only when createMessageURL is set and childURL or dateURL is
                        // also set, because the create call yields Unit and the trailing ?.let
                        // sees a non-null value. Otherwise control falls through to the edit
                        // check.
                        val messageText = editText.text.toString()

                        // Check for CREATE condition
                        createMessageURL?.let { messagesURL ->
                            childURL?.let { childURL ->
                                createChildMessage(messagesURL, childURL)
                            } ?: dateURL?.let { dateURL ->
                                createDateMessage(messagesURL, dateURL)
                            }
                        }?.let { return }

                        // Check for EDITING condition
                        var messageURL: String? = null
                        message?.let {
                            // If message is null, messageURL stays null and the save tap ends
                            // without a request or any feedback.
                            messageURL = it.selfURL()
                        }
                        // Example: with childURL set and an empty field, length 0 selects
                        // deleteChildMessage. With "hi", length 2 selects editChildMessage.
                        messageURL?.let { messageURL ->
                            childURL?.let { childURL ->
                                if (messageText.length > 0) {
                                    editChildMessage(messageURL, childURL)
                                } else {
                                    deleteChildMessage(messageURL, childURL)
                                }
                            } ?: dateURL?.let { dateURL ->
                                if (messageText.length > 0) {
                                    editDateMessage(messageURL, dateURL)
                                } else {
                                    deleteDateMessage(messageURL, dateURL)
                                }
                            }
                        }
                    }
                }, 300)
            }
            else -> {}
        }
    }

    /**
     * Two chained calls: POST the text to the messages URL, then on success fetch the date so the
     * caller receives its updated state. A failure in either step dismisses the loader and shows a
     * toast. The getDate failure carries no message, so the generic error text appears.
     */
    private fun createDateMessage(theMessagesURL: String, theDateURL: String) {
        // Show loader
        loader = BusyDialogFragment.show(supportFragmentManager)

        // Update message
        val backend = BackendSchedule(this)
        val editText = findViewById<EditText>(R.id.createMessageEditText)
        backend.createMessage(theMessagesURL, editText.text.toString(), object : CallbackPost {
            override fun onSuccess() {
                backend.getDate(theDateURL, object : CallbackDate<ScheduleDate> {
                    override fun onSuccess(fetchedDate: ScheduleDate, fetchedMessagesURL: String?) {
                        // fetchedMessagesURL is ignored. Only the date itself is returned.
                        handleDateSuccess(fetchedDate)
                    }
                    override fun onFailure() {
                        handleFailure()
                    }
                })
            }

            override fun onFailure(errorCode: String?, errorMessage: String?) {
                handleFailure(errorMessage)
            }
        })
    }

    /**
     * onClick passes the message's selfURL here, so theMessagesURL names the single message being
     * deleted.
     */
    private fun deleteDateMessage(theMessagesURL: String, theDateURL: String) {
        // Show loader
        loader = BusyDialogFragment.show(supportFragmentManager)

        val backend = BackendSchedule(this)
        backend.deleteMessage(theMessagesURL, object : CallbackPost {
            override fun onSuccess() {
                backend.getDate(theDateURL, object : CallbackDate<ScheduleDate> {
                    override fun onSuccess(fetchedDate: ScheduleDate, fetchedMessagesURL: String?) {
                        handleDateSuccess(fetchedDate)
                    }
                    override fun onFailure() {
                        handleFailure()
                    }
                })
            }

            override fun onFailure(errorCode: String?, errorMessage: String?) {
                handleFailure(errorMessage)
            }
        })
    }

    /**
     * Same chain as createDateMessage, except that the existing message at theMessageURL is
     * updated with the field's current text.
     */
    private fun editDateMessage(theMessageURL: String, theDateURL: String) {
        // Show loader
        loader = BusyDialogFragment.show(supportFragmentManager)

        // Update message
        val backend = BackendSchedule(this)
        val editText = findViewById<EditText>(R.id.createMessageEditText)
        backend.editMessage(theMessageURL, editText.text.toString(), object : CallbackPost {
            override fun onSuccess() {
                backend.getDate(theDateURL, object : CallbackDate<ScheduleDate> {
                    override fun onSuccess(fetchedDate: ScheduleDate, fetchedMessagesURL: String?) {
                        handleDateSuccess(fetchedDate)
                    }
                    override fun onFailure() {
                        handleFailure()
                    }
                })
            }

            override fun onFailure(errorCode: String?, errorMessage: String?) {
                handleFailure(errorMessage)
            }
        })
    }

    /**
     * activity is captured because inside the anonymous callbacks `this` refers to the callback
     * object, not the activity. After the message is created, the child is refetched through the
     * presence backend and returned.
     */
    private fun createChildMessage(theMessagesURL: String, theChildURL: String) {
        // Show loader
        val activity = this
        loader = BusyDialogFragment.show(supportFragmentManager)

        // Update message
        val backend = BackendSchedule(activity)
        val editText = findViewById<EditText>(R.id.createMessageEditText)
        backend.createMessage(theMessagesURL, editText.text.toString(), object : CallbackPost {
            override fun onSuccess() {
                // This local backend shadows the outer BackendSchedule, which is no longer needed
                // once the write has succeeded.
                val backend = BackendPresence(activity)
                backend.getChild(theChildURL, object : JSONAPICallbackObject<Child> {
                    // Status and body are discarded. Client errors show the generic error text.
                    override fun onClientError(status: Int?, body: String?) {
                        handleFailure()
                    }

                    override fun onSuccess(res: ObjectDocument<Child>?) {
                        // If the response or its child is null, no handler runs, so the loader
                        // stays shown and the activity does not finish.
                        res?.let {
                            res.get()?.let { child ->
                                handleChildSuccess(child)
                            }
                        }
                    }

                    override fun onFailure() {
                        handleFailure()
                    }
                })
            }

            override fun onFailure(errorCode: String?, errorMessage: String?) {
                handleFailure(errorMessage)
            }
        })
    }

    /**
     * Same chain as createChildMessage, but it updates the existing message at theMessageURL with
     * the field's text.
     */
    private fun editChildMessage(theMessageURL: String, theChildURL: String) {
        // Show loader
        val activity = this
        loader = BusyDialogFragment.show(supportFragmentManager)

        // Update message
        val backend = BackendSchedule(this)
        val editText = findViewById<EditText>(R.id.createMessageEditText)
        backend.editMessage(theMessageURL, editText.text.toString(), object : CallbackPost {
            override fun onSuccess() {
                val backend = BackendPresence(activity)
                backend.getChild(theChildURL, object : JSONAPICallbackObject<Child> {
                    // Client errors end in the generic error toast, as in createChildMessage.
                    override fun onClientError(status: Int?, body: String?) {
                        handleFailure()
                    }

                    override fun onSuccess(res: ObjectDocument<Child>?) {
                        res?.let {
                            res.get()?.let { child ->
                                handleChildSuccess(child)
                            }
                        }
                    }

                    override fun onFailure() {
                        handleFailure()
                    }
                })
            }

            override fun onFailure(errorCode: String?, errorMessage: String?) {
                handleFailure(errorMessage)
            }
        })
    }

    /**
     * Reached only when the field is empty in edit mode. It deletes the message and then refetches
     * the child, so the caller sees the child without it.
     */
    private fun deleteChildMessage(theMessageURL: String, theChildURL: String) {
        // Show loader
        val activity = this
        loader = BusyDialogFragment.show(supportFragmentManager)

        // Delete message
        val backend = BackendSchedule(this)
        backend.deleteMessage(theMessageURL, object : CallbackPost {
            override fun onSuccess() {
                val backend = BackendPresence(activity)
                backend.getChild(theChildURL, object : JSONAPICallbackObject<Child> {
                    override fun onClientError(status: Int?, body: String?) {
                        handleFailure()
                    }

                    // As in the other child flows, a null document or child leaves the loader
                    // showing.
                    override fun onSuccess(res: ObjectDocument<Child>?) {
                        res?.let {
                            res.get()?.let { child ->
                                handleChildSuccess(child)
                            }
                        }
                    }

                    override fun onFailure() {
                        handleFailure()
                    }
                })
            }

            override fun onFailure(errorCode: String?, errorMessage: String?) {
                handleFailure(errorMessage)
            }
        })
    }

    /**
     * Wrapped in runOnUiThread so backend callbacks can call it from whichever thread they run on.
     */
    fun handleChildSuccess(child: Child) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Stop animation
                loader?.dismissAllowingStateLoss()

                val intent = Intent()
                intent.putExtra(CHILD_KEY, child as Serializable)
                // The child's messages URL is also returned, so the caller holds a create URL for
                // this child.
                intent.putExtra(CREATE_MESSAGE_URL_KEY, child.messagesURL())
                setResult(Activity.RESULT_OK, intent)
                finish()
                overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
            }
        })
    }

    /**
     * Date counterpart of handleChildSuccess. Only the refreshed ScheduleDate is put in the
     * result.
     */
    fun handleDateSuccess(date: ScheduleDate) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Stop animation
                loader?.dismissAllowingStateLoss()

                val intent = Intent()
                intent.putExtra(DATE_KEY, date as Serializable)
                setResult(Activity.RESULT_OK, intent)
                finish()
                overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
            }
        })
    }

    /**
     * Leaves the activity open so the user can retry. A null errorMessage, the default, leads to
     * the generic text.
     */
    fun handleFailure(errorMessage: String? = null) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Stop animation
                loader?.dismissAllowingStateLoss()

                // Show error
                showError(errorMessage)
            }
        })
    }

    /**
     * A server-supplied message is shown as-is and returns early. Only when it is null is the
     * R.string.error_unknown text shown.
     */
    private fun showError(errorMessage: String? = null) {
        // Show error message if we have one
        errorMessage?.let {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show()
    }
}
