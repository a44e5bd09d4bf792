/*
 * Shows one child's presence details: a list built from the Child passed in the launching intent,
 * with its status, messages, relatives and a report-absent row, plus a popup time picker for
 * check-in or check-out. The list adapter calls back into this activity, which either opens
 * message or relative screens for a result or sends a presence update through BackendPresence.
 * Every path that changes the child replaces the child field, rebuilds dataSet with setupData and
 * hands the new list to adapter.update. After a successful presence update the activity waits one
 * second, returns the updated child as its result and finishes.
 */
package com.sybevex.android.ui.presence.child

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.chauthai.overscroll.RecyclerViewBouncy
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.network.jsonapi.backend.BackendPresence
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject
import com.sybevex.android.network.jsonapi.models.presence.Child
import com.sybevex.android.network.jsonapi.models.schedule.Relative
import com.sybevex.android.ui.relative.RelativeActivity
import com.sybevex.android.ui.relative.RelativeMode
import com.sybevex.android.ui.schedule.message.MessageActivity
import moe.banana.jsonapi2.ObjectDocument
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Acts as the adapter's callback target and as the click listener for both the toolbar back button
 * and the dismiss button that sits behind the time popup.
 */
class PresenceChildActivity : SybevexActivity(), PresenceChildRecyclerAdapterCallback, View.OnClickListener {

    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Source of every row and every request. A missing or wrongly typed extra leaves it null,
     * which gives an empty list and makes the backend actions do nothing.
     */
    private var child: Child? = null
    /**
     * Passed on to MessageActivity when a new message is created. It is replaced from the results
     * of the message screens but kept as it is after a relative screen returns.
     */
    private var messagesURL: String? = null
    /**
     * Replaced, not mutated, by setupData. The adapter only sees a new list when adapter.update is
     * called with it.
     */
    var dataSet: ArrayList<DataItem> = arrayListOf()
    lateinit var adapter: PresenceChildRecyclerAdapter
    /**
     * Holds the most recent busy dialog so that each backend callback can dismiss it.
     */
    var loader: BusyDialogFragment? = null
    /**
     * The most recent time popup. It stays referenced after being dismissed and is replaced by the
     * next didSelectCheck.
     */
    var popupWindow: PopupWindow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presence_child)

        // as? turns an absent or non-Child extra into null instead of throwing.
        child = intent.getSerializableExtra(PresenceChildActivity.Companion.CHILD) as? Child
        messagesURL = intent.getSerializableExtra(PresenceChildActivity.Companion.MESSAGES_URL) as? String

        // Set up layout
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        val backButton = toolbar.findViewById(R.id.backButton) as ImageButton
        backButton.setOnClickListener(this)

        val titleTextView = toolbar.findViewById(R.id.titleTextView) as TextView
        // With a null child the title is set to null and shows empty.
        titleTextView.text = child?.name

        // Must run before setupAdapter, because the adapter is built around the dataSet reference
        // present at that moment.
        setupData()
        setupLayoutManager()
        setupAdapter()

        // The dismiss button starts hidden and is made visible only while the time popup is open.
        // Tapping it closes the popup.
        val dismissButton = findViewById(R.id.dismissButton) as Button
        dismissButton.setOnClickListener(this)
    }

    companion object {
        const val CHILD = "KEY_CHILD"
        const val MESSAGES_URL = "KEY_MESSAGES_URL"
    }

    // region ================================================================= Interface =================================================================

    override fun onClick(view: View) {
        when (view.id) {
            R.id.backButton -> onBackPressed()
            R.id.dismissButton -> {
                // Hide the dismiss button
                val dismissButton = findViewById(R.id.dismissButton) as Button
                // INVISIBLE keeps the button's space in the layout, so showing it again does not
                // shift other views.
                dismissButton.visibility = View.INVISIBLE

                if (popupWindow != null) {
                    popupWindow?.dismiss()
                }
            }
        }
    }

    override fun onBackPressed() {
        // The transition override has to follow the finish caused by super so that it applies to
        // this exit.
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    /**
     * Messages callbacks
     */
    override fun didSelectCreateMessage() {
        // Request code 3008 is matched in onActivityResult to reload the child after a message is
        // created.
        val messageIntent = Intent(getActivity(), MessageActivity::class.java)
        messageIntent.putExtra("CREATE_MESSAGE_URL", messagesURL)
        messageIntent.putExtra("CHILD_URL", child?.selfURL())
        getActivity().startActivityForResult(messageIntent, 3008)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    override fun didSelectMessage(message: DataItem.MessageItem) {
        val messageIntent = Intent(getActivity(), MessageActivity::class.java)
        messageIntent.putExtra("CHILD_URL", child?.selfURL())

        // Picks the child's message whose id equals the tapped row's objectId, so the message
        // screen receives the full message object rather than the row's copy.
        val messageIntended = child?.getMessages()?.first { it.id == message.objectId }
        if (messageIntended != null) {
            messageIntent.putExtra("MESSAGE", messageIntended)
        }
        // Request code 3013 marks editing an existing message. Its result is handled the same way
        // as 3008.
        getActivity().startActivityForResult(messageIntent, 3013)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    /**
     * Relative callbacks
     */
    override fun didSelectCreateRelative() {
        val showRelativeIntent = Intent(getActivity(), RelativeActivity::class.java)
        // NEW mode receives no relative object, only the child's id and URL so the new relative
        // can be attached. Request code 3010 is shared with viewing a relative.
        showRelativeIntent.putExtra("KEY_RELATIVES_MODE", RelativeMode.NEW)
        showRelativeIntent.putExtra("KEY_CHILD_ID", child?.id)
        showRelativeIntent.putExtra("KEY_CHILD_URL", child?.selfURL())
        getActivity().startActivityForResult(showRelativeIntent, 3010)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    override fun didSelectRelative(relative: Relative) {
        val showRelativeIntent = Intent(getActivity(), RelativeActivity::class.java)
        showRelativeIntent.putExtra("KEY_RELATIVES_URL", relative.selfURL())
        showRelativeIntent.putExtra("KEY_RELATIVES_MODE", RelativeMode.VIEW)
        showRelativeIntent.putExtra("KEY_RELATIVE", relative)
        showRelativeIntent.putExtra("KEY_CHILD_ID", child?.id)
        showRelativeIntent.putExtra("KEY_CHILD_URL", child?.selfURL())
        getActivity().startActivityForResult(showRelativeIntent, 3010)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    /**
     * Absent callbacks
     */
    override fun didSelectReportAbsent() {
        // Asks for confirmation first. Only the positive button reaches confirmReportAbsent, and
        // cancelling does nothing.
        val builder = AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setTitle(s(R.string.presence_checkin_report_absent_alert_title))
        builder.setMessage(s(R.string.presence_checkin_report_absent_alert_body))
        builder.setNegativeButton(s(R.string.presence_checkin_report_absent_alert_cancel), null)
        builder.setPositiveButton(s(R.string.presence_checkin_report_absent_alert_confirm)) { dialog, which ->
            confirmReportAbsent()
        }
        builder.show()
    }

    /**
     * Presence callback
     */
    override fun didSelectCheck() {
        // Show the dismiss button
        val dismissButton = findViewById(R.id.dismissButton) as Button
        // The button sits under the popup and serves as a tap-to-close area until the popup is
        // dismissed.
        dismissButton.visibility = View.VISIBLE

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent because the PopupWindow, not a view group, hosts it, and its
        // size is set explicitly below.
        val root = inflater.inflate(R.layout.presence_child_time, null)

        // Get current time
        val currentTime = LocalTime.now()

        // Title
        val timePickerTitle = root.findViewById(R.id.timePickerTitleTextView) as TextView
        setupPickerTitle(timePickerTitle)

        // Hours picker
        val hoursPicker = root.findViewById(R.id.hoursPicker) as NumberPicker
        setupHourPicker(currentTime, hoursPicker)

        // Minute picker
        val minutesPicker = root.findViewById(R.id.minutesPicker) as NumberPicker
        setupMinutePicker(currentTime, minutesPicker)

        // Done button
        val doneButton = root.findViewById(R.id.doneButton) as Button
        doneButton.setOnClickListener {
            // NumberPicker.value is an index into displayedValues, not the time itself. For
            // example, minute index 2 selects "30" and converts to 30.
            val hrIndex = hoursPicker.value

            val hours = hoursPicker.displayedValues[hrIndex].toInt()
            val minIndex = minutesPicker.value
            val minutes = minutesPicker.displayedValues[minIndex].toInt()
            // The hour picker covers 0 to 23 and the minutes are only 0, 15, 30 or 45, so
            // LocalTime.of always receives valid values.
            val selectedTime = LocalTime.of(hours, minutes)

            checkChild(selectedTime)
        }

        // Current time button
        val currentTimeButton = root.findViewById(R.id.currentTimeButton) as Button
        currentTimeButton.setOnClickListener {
            // A null time means no time string is sent with the update.
            checkChild(null)
        }

        // Create a PopupWindow
        val popupConstraintLayout = findViewById(R.id.popup_layout) as ConstraintLayout
        // Makes the popup as wide as popup_layout. measuredWidth is only nonzero once that layout
        // has been measured, which is true by the time a row can be tapped.
        val width = popupConstraintLayout.measuredWidth
        val height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        popupWindow = PopupWindow(root, width, height)

        // Set an elevation value for popup window
        // Call requires API level 21
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow?.elevation = 10.0F
        }

        // Call requires API level 23
        if (Build.VERSION.SDK_INT >= 23) {
            val enter = Slide()
            enter.slideEdge = Gravity.TOP
            popupWindow?.enterTransition = enter

            val exit = Slide()
            exit.slideEdge = Gravity.TOP
            popupWindow?.exitTransition = exit
        }

        val constraintLayout = findViewById(R.id.popup_layout) as ConstraintLayout
        TransitionManager.beginDelayedTransition(constraintLayout)
        // Centred over popup_layout. The popup slides in from the top edge where the transitions
        // are set.
        popupWindow?.showAtLocation(findViewById<View>(R.id.popup_layout), Gravity.CENTER, 0, 0)



    }

    private fun setupPickerTitle(timePickerTitle: TextView) {
        // The title matches the toggle in checkChild: "checked-in" leads to check-out and the
        // other known states lead to check-in. Any other status, including null, gives an empty
        // title.
        timePickerTitle.text = when (child?.presence) {
            "scheduled" -> {getString(R.string.presence_child_time_picker_title_check_in)}
            "checked-in" -> {getString(R.string.presence_child_time_picker_title_check_out)}
            "checked-out" -> {getString(R.string.presence_child_time_picker_title_check_in)}
            "absent" -> {getString(R.string.presence_child_time_picker_title_check_in)}
            else -> {""}
        }
    }

    private fun setupHourPicker(currentTime: LocalTime, hoursPicker: NumberPicker) {
        // Each entry is its zero-padded index, so the picker index equals the hour.
        val hoursData = arrayOf("00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23")
        hoursPicker.minValue = 0
        hoursPicker.maxValue = 23
        hoursPicker.displayedValues = hoursData
        // Pads to match the entries. For example, hour 9 becomes "09", which sits at index 9.
        val hrStr = if (currentTime.hour < 10) ("0" + currentTime.hour.toString()) else (currentTime.hour.toString())
        val hrIndex = hoursData.indexOf(hrStr)
        hoursPicker.value = hrIndex
    }

    private fun setupMinutePicker(currentTime: LocalTime, minutesPicker: NumberPicker) {
        // Only quarter hours can be chosen, so the current minute is snapped to one of these four.
        val minutesData = arrayOf("00", "15", "30", "45")
        minutesPicker.minValue = 0
        minutesPicker.maxValue = 3
        minutesPicker.displayedValues = minutesData

        val currMin = currentTime.minute

        val minStr: String
        // Rounds to the nearest quarter within the same hour. For example, 7 gives 00 and 8 gives
        // 15, while everything from 38 to 59 gives 45, so 55 also shows 45.
        if (currMin <= 7) {
            minStr = "00"
        } else if (8 <= currMin && 22 >= currMin) {
            // 2nd [1/4]
            minStr = "15"
        } else if (23 <= currMin && 37 >= currMin) {
            // 3rd [1/4]
            minStr = "30"
        } else { // 38 <= currMin
            // 4th [1/4]
            minStr = "45"
        }

        val minIndex = minutesData.indexOf(minStr)
        minutesPicker.value = minIndex
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both message request codes replace the child and the messages URL from the result's
        // "CHILD" and "CREATE_MESSAGE_URL" extras. A cancelled result or one without extras leaves
        // the current data as it is.
        if (requestCode == 3008 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.extras != null) {
                    child = data.getSerializableExtra("CHILD") as? Child
                    messagesURL = data.getSerializableExtra("CREATE_MESSAGE_URL") as? String
                    setupData()
                    adapter.update(dataSet)
                }
            }
        } else if (requestCode == 3013 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.extras != null) {
                    child = data.getSerializableExtra("CHILD") as? Child
                    messagesURL = data.getSerializableExtra("CREATE_MESSAGE_URL") as? String

                    setupData()
                    adapter.update(dataSet)
                }
            }
        } else if (requestCode == 3010 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.extras != null) {
                    // The relative screen returns the child under the same "KEY_CHILD" key this
                    // activity uses, and the messages URL is left unchanged.
                    child = data.getSerializableExtra(PresenceChildActivity.Companion.CHILD) as? Child
                    setupData()
                    adapter.update(dataSet)
                }
            }
        }
    }

    // endregion ================================================================= Interface =================================================================

    // region ================================================================= Internal =================================================================

    private fun confirmReportAbsent() {
        // Requires a child, an id and a self URL. If any of them is null the tap silently does
        // nothing and no loader is shown.
        val theChild = child
        if (theChild != null) {
            val theChildId = theChild.id
            if (theChildId != null) {
                val theChildUrl = theChild.selfURL()
                if (theChildUrl != null) {
                    loader = BusyDialogFragment.show(supportFragmentManager)
                    // Sends the status "absent" with no time. The callbacks may arrive off the
                    // main thread, so each one switches to it before touching views.
                    BackendPresence(this).updateAndFetchChild(theChildId, theChildUrl, "absent", null, object : JSONAPICallbackObject<Child> {

                        override fun onSuccess(document: ObjectDocument<Child>?) {
                            runOnUiThread {
                                loader?.dismissAllowingStateLoss()

                                // A response without a document sets child to null, which empties
                                // the list and also returns null as the result.
                                child = document?.get()

                                setupData()
                                adapter.update(dataSet)

                                // The Handler is created inside runOnUiThread, so it posts to the
                                // main thread. The one-second delay lets the refreshed list show
                                // before the activity finishes with RESULT_OK.
                                Handler().postDelayed({
                                    val result = Intent()
                                    result.putExtra(PresenceChildActivity.CHILD, child)
                                    setResult(Activity.RESULT_OK, result)
                                    finish()
                                    overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
                                }, 1000)
                            }
                        }

                        // Client errors and transport failures are treated the same way: the
                        // loader is closed, a generic error is shown, and child stays as it was.
                        override fun onClientError(status: Int?, body: String?) {
                            runOnUiThread {
                                loader?.dismissAllowingStateLoss()
                                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show()
                            }
                        }

                        override fun onFailure() {
                            runOnUiThread {
                                loader?.dismissAllowingStateLoss()
                                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                }
            }
        }
    }

    private fun checkChild(theTime: LocalTime?) {
        val theChild = child
        if (theChild != null) {
            val theChildId = theChild.id
            if (theChildId != null) {
                val theChildUrl = theChild.selfURL()
                if (theChildUrl != null) {
                    // New status
                    val newPresence = if (theChild.presence == "checked-in") "checked-out" else "checked-in"
                    // Format time
                    val dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
                    // Gives 24-hour text such as "08:15", or null when the current-time button was
                    // used.
                    val timeStr = theTime?.format(dateTimeFormatter)
                    loader = BusyDialogFragment.show(supportFragmentManager)
                    BackendPresence(this).updateAndFetchChild(theChildId, theChildUrl, newPresence, timeStr, object : JSONAPICallbackObject<Child> {

                        override fun onSuccess(document: ObjectDocument<Child>?) {
                            runOnUiThread {
                                loader?.dismissAllowingStateLoss()

                                // On success the popup and its dismiss button are closed before
                                // the list refreshes.
                                val dismissButton = findViewById(R.id.dismissButton) as Button
                                dismissButton.visibility = View.INVISIBLE

                                popupWindow?.dismiss()

                                child = document?.get()

                                setupData()
                                adapter.update(dataSet)

                                // Same delayed finish as for an absence report, returning the
                                // updated child to the caller.
                                Handler().postDelayed({
                                    val result = Intent()
                                    result.putExtra(PresenceChildActivity.CHILD, child)
                                    setResult(Activity.RESULT_OK, result)
                                    finish()
                                    overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
                                }, 1000)

                            }
                        }

                        // On error the popup is closed as well, so the user has to open the picker
                        // again to retry.
                        override fun onClientError(status: Int?, body: String?) {
                            runOnUiThread {
                                loader?.dismissAllowingStateLoss()

                                val dismissButton = findViewById(R.id.dismissButton) as Button
                                dismissButton.visibility = View.INVISIBLE

                                popupWindow?.dismiss()

                                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show()
                            }
                        }

                        override fun onFailure() {
                            runOnUiThread {
                                loader?.dismissAllowingStateLoss()

                                val dismissButton = findViewById(R.id.dismissButton) as Button
                                dismissButton.visibility = View.INVISIBLE

                                popupWindow?.dismiss()

                                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Row order is status, message header, messages, relative header, relatives, report-absent.
     * The adapter depends on this order for its layout. A null child gives an empty list.
     */
    internal fun setupData() {
        val tempDataSet = arrayListOf<DataItem>()

        val theChild = child
        if (theChild != null) {
            tempDataSet.add(DataItem.ChildStatus(theChild))
            tempDataSet.add(DataItem.MessageHeader())
            for (message in theChild.getMessages()) {
                tempDataSet.add(DataItem.MessageItem(message.id, message.message, message.author, message.created))
            }
            tempDataSet.add(DataItem.RelativeHeader())
            for (relative in theChild.getRelatives()) {
                tempDataSet.add(DataItem.RelativeItem(relative))
            }
            tempDataSet.add(DataItem.ReportAbsent())
        }

        // Builds into a fresh list and swaps it in at the end, so the list the adapter currently
        // holds is never changed in place.
        dataSet = tempDataSet
    }

    private fun setupLayoutManager() {
        layoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById(R.id.recyclerView) as RecyclerViewBouncy
        // The recycler view is this library's bouncy-overscroll subclass, so the standard layout
        // manager and adapter attach to it directly.
        recyclerView.layoutManager = layoutManager
        (findViewById(R.id.recyclerView) as RecyclerViewBouncy).setHasFixedSize(true)
    }

    private fun setupAdapter() {
        // Receives the current dataSet and this activity as the target for its row callbacks.
        adapter = PresenceChildRecyclerAdapter(dataSet, this)
        (findViewById(R.id.recyclerView) as RecyclerViewBouncy).adapter = adapter
    }

    // endregion ================================================================= Internal =================================================================

}
