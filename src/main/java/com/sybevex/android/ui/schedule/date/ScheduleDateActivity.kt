/*
 * Shows one schedule date and lets the user mark the child absent or scheduled, pick start and end
 * times, open its messages, and save the result to the backend. The `date` field is the one shared
 * state. Adapter callbacks and picker or message results change it, and each change goes through
 * `refresh`, which rebuilds every row from `date` and turns the save button on or off. Saving
 * checks the times, posts the update through `BackendSchedule`, and may then reload the dates
 * list. That list goes back to the caller as the activity result before the screen closes.
 */
package com.sybevex.android.ui.schedule.date

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.common.DateUtils
import com.sybevex.android.network.jsonapi.backend.BackendSchedule
import com.sybevex.android.network.jsonapi.backend.CallbackDates
import com.sybevex.android.network.jsonapi.backend.CallbackPost
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDateChildPresence
import com.sybevex.android.ui.schedule.message.MessageActivity
import com.sybevex.android.ui.schedule.time.ScheduleTimePickerActivity

import java.util.Locale

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

@Suppress("PrivatePropertyName")
class ScheduleDateActivity : SybevexActivity(),
    ScheduleDateRecyclerAdapterCallback,
    View.OnClickListener {

    //region Variables
    private lateinit var adapter: ScheduleDateRecyclerAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var date: ScheduleDate? = null
    private var messagesURL: String? = null
    /**
     * Read from the intent and checked again after a save succeeds; when it is null the result
     * intent carries no dates.
     */
    internal var datesURL: String? = null
    /**
     * Holds the busy dialog from the start of a save until a backend callback dismisses it.
     */
    internal var loader: BusyDialogFragment? = null
    /**
     * Replaced as a whole by `setDataModel`; the adapter receives the new list through `refresh`.
     */
    private var dataSet: ArrayList<DataItem> = ArrayList()
    //endregion

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //region Get extras from intent
        if (intent.extras != null) {
            // The `as?` casts turn a missing extra or one of the wrong type into null, so the
            // screen still opens with empty rows.
            date = intent.getSerializableExtra(IN_DATE_KEY) as? ScheduleDate
            datesURL = intent.getSerializableExtra(IN_DATES_URL_KEY) as? String
            messagesURL = intent.getSerializableExtra(MESSAGES_URL_KEY) as? String
        }
        //endregion

        //region Prepare UI
        setContentView(R.layout.schedule_date)
        findViewById<Button>(R.id.saveButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener(this)
        // Title and subtitle are set only when the date string is present; it must be in
        // `yyyy-MM-dd` form.
        date?.let { date ->
            date.date?.let { dateString ->
                val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                val parsedDate = LocalDate.parse(dateString, formatter)
                findViewById<TextView>(R.id.subtitleTextView).text = DateUtils.dateString(parsedDate, DateTimeFormatter.ofPattern("d LLL yyy"))
                findViewById<TextView>(R.id.titleTextView).text = parsedDate.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault()).capitalize()
            }
        }
        // Order matters: the adapter is built from the `dataSet` made here, and `refresh` needs
        // the lateinit `adapter`. `refresh(false)` rebuilds the rows and leaves save disabled,
        // since nothing has changed yet.
        setDataModel()
        setRVAdapter()
        setRVLayoutManager()
        refresh(false)
        //endregion
    }
    //endregion

    //region Configuration
    private fun setRVAdapter() {
        adapter = ScheduleDateRecyclerAdapter(dataSet, this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun setRVLayoutManager() {
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // Fixed size only skips re-measuring the RecyclerView itself when its contents change; the
        // rows still update.
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
    }

    /**
     * Rebuilds the list in a fixed order: the absence toggle, the start-time row, the end-time
     * row, the message header, then the messages by date. With a null `date` only the first four
     * rows appear, and the time rows show an empty string.
     */
    private fun setDataModel() {
        val dataSet = ArrayList<DataItem>()
        dataSet.add(DataItem.Absence(date?.childPresence?.type))
        dataSet.add(DataItem.Time(date?.childPresence?.type, DataItemType.START_TIME, date?.childPresence?.startTime ?: ""))
        dataSet.add(DataItem.Time(date?.childPresence?.type, DataItemType.END_TIME, date?.childPresence?.endTime ?: ""))
        dataSet.add(DataItem.MessageHeader())
        // Messages are sorted by `DateUtils.MessageDateComparator` before they become rows, so the
        // order shown does not depend on the order the backend sent.
        date?.messages()?.sortedWith(DateUtils.MessageDateComparator())?.forEach { message ->
            dataSet.add(DataItem.Message(message.id, message.message, message.author, message.created))
        }
        this.dataSet = dataSet
    }
    //endregion

    //region Refresh
    private fun refresh(hasUpdates: Boolean) {
        setDataModel()
        adapter.update(dataSet)
        if (hasUpdates) {
            // Save is enabled only after an edit. The colour change makes the enabled and disabled
            // states look different.
            findViewById<Button>(R.id.saveButton).isEnabled = true
            findViewById<Button>(R.id.saveButton).setTextColor(ContextCompat.getColor(this, R.color.accent))
        }
        else {
            findViewById<Button>(R.id.saveButton).isEnabled = false
            findViewById<Button>(R.id.saveButton).setTextColor(ContextCompat.getColor(this, R.color.light_grey))
        }
    }
    //endregion

    //region View.OnClickListener
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backButton -> {
                onBackPressed()
            }
            R.id.saveButton -> {
                onSaveDate()
            }
        }
    }

    /**
     * These animations run the reverse of the enter_right/exit_left transition used when screens
     * open forward.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }
    //endregion

    //region ScheduleDateRecyclerAdapterCallback
    override fun didToggleAbsence(absent: Boolean) {
        // Both branches drop any chosen times. Switching to absent and back leaves a scheduled
        // presence with no times, so save then shows the missing-time error until both are picked.
        if (absent) {
            date?.childPresence = ScheduleDateChildPresence(
                startTime = null,
                endTime = null,
                type = "absent")
        }
        else {
            date?.childPresence = ScheduleDateChildPresence(
                startTime = null,
                endTime = null,
                type = "scheduled")
        }
        refresh(true)
    }

    /**
     * The result comes back in `onActivityResult` under request code 3008.
     */
    override fun didSelectCreateMessage() {
        val intent = Intent(activity, MessageActivity::class.java)
        intent.putExtra("CREATE_MESSAGE_URL", messagesURL)
        intent.putExtra("DATE_URL", date?.selfURL())
        activity.startActivityForResult(intent, 3008)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    override fun didSelectMessage(message: DataItem.Message) {
        val intent = Intent(activity, MessageActivity::class.java)
        intent.putExtra("DATE_URL", date?.selfURL())
        // Finds the full message object by the row's `objectId` and passes it to the message
        // screen for editing; the result returns under 3013.
        date?.messages()?.first { it.id == message.objectId }?.let { intent.putExtra("MESSAGE", it) }
        activity.startActivityForResult(intent, 3013)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    /**
     * The picker opens on the child's current time if one is set, otherwise on the school opening
     * time, otherwise on the current clock time. For example, with no start time and school hours
     * starting at 07:30, the start picker opens at 07:30.
     */
    override fun didSelectTimePicker(type: DataItemType?) {
        val timeString = when(type) {
            DataItemType.START_TIME -> {
                date?.let { date -> date.childPresence?.startTime ?: date.schoolOpenHours?.startTime }
            }
            DataItemType.END_TIME -> {
                date?.let { date -> date.childPresence?.endTime ?: date.schoolOpenHours?.endTime }
            }
            else -> null
        }
        val formatter = DateTimeFormatter.ofPattern("HH:mm")
        var time = timeString?.let { LocalTime.parse(it, formatter) }
        if (time == null) time = LocalTime.now()
        val intent = Intent(activity, ScheduleTimePickerActivity::class.java)
        intent.putExtra("OPEN_HOURS_START", date?.schoolOpenHours?.startTime)
        intent.putExtra("OPEN_HOURS_END", date?.schoolOpenHours?.endTime)
        intent.putExtra("DEFAULT_TIME", time)
        // Any type other than `START_TIME`, including null, opens an end-time picker.
        intent.putExtra("TIME_PICKER_TYPE", if(type == DataItemType.START_TIME) ScheduleTimePickerActivity.TimePickerType.START else ScheduleTimePickerActivity.TimePickerType.END)
        // These request codes are what `onActivityResult` uses to tell the start-time result from
        // the end-time result.
        val requestCode = if(type == DataItemType.START_TIME) 3003 else 3004
        activity.startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A new start time is paired with a value taken from the current end time. The type is
        // forced to "scheduled", so picking a time also clears an absence.
        if (requestCode == 3003 && resultCode == RESULT_OK) {
            if (data != null && data.extras != null) {
                val formatter = DateTimeFormatter.ofPattern("HH:mm")
                val startTime = (data.getSerializableExtra("TIME") as? LocalTime)?.format(formatter)
                val endTime = date?.childPresence?.endTime?.let { date?.childPresence?.endTime?.format(formatter) }
                date?.childPresence = ScheduleDateChildPresence(startTime, endTime, "scheduled")
                refresh(true)
            }
        }
        else if (requestCode == 3004 && resultCode == RESULT_OK) {
            if (data != null && data.extras != null) {
                val formatter = DateTimeFormatter.ofPattern("HH:mm")
                val endTime = (data.getSerializableExtra("TIME") as? LocalTime)?.format(formatter)
                val startTime = date?.childPresence?.startTime?.let { date?.childPresence?.startTime?.format(formatter) }
                date?.childPresence = ScheduleDateChildPresence(startTime, endTime, "scheduled")
                refresh(true)
            }
        }
        else if (requestCode == 3008 && resultCode == RESULT_OK) {
            if (data != null && data.extras != null) {
                val instanceURL = data.getSerializableExtra("DATE") as? ScheduleDate
                val currentChildPresence = date?.childPresence
                // If the returned extra is missing or of another type, `date` becomes null at this
                // point.
                date = instanceURL
                date?.childPresence = currentChildPresence
                refresh(true)
            }
        }
        else if (requestCode == 3013 && resultCode == RESULT_OK) {
            if (data != null && data.extras != null) {
                val instanceURL = data.getSerializableExtra("DATE") as? ScheduleDate
                val currentChildPresence = date?.childPresence
                date = instanceURL
                date?.childPresence = currentChildPresence
                refresh(true)
            }
        }
    }
    //endregion

    //region Save
    private fun onSaveDate() {
        val type = date?.childPresence?.type
        if (type == "absent") {
            save()
        }
        else {
            val startTime = date?.childPresence?.startTime
            if (startTime == null) {
                showErrorMissingTime()
                return
            }
            val endTime = date?.childPresence?.endTime
            if (endTime == null) {
                showErrorMissingTime()
                return
            }
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            // Times are compared as `LocalTime` values rather than strings, so ordering does not
            // depend on how the text is written.
            val startTimeDate = LocalTime.parse(startTime, formatter)
            val endTimeDate = LocalTime.parse(endTime, formatter)
            if (startTimeDate >= endTimeDate) {
                showErrorWrongTimeOrder()
                return
            }
            save()
        }
    }

    private fun save() {
        val updateURL = date?.id
        val selfURL = date?.selfURL()
        val type = date?.childPresence?.type
        // If any required value is null, save returns without showing the loader or any message.
        if (date != null && updateURL != null && selfURL != null && type != null) {
            loader = BusyDialogFragment.show(supportFragmentManager)
            val schedule = BackendSchedule(this)
            schedule.updateDate(
                dateId = updateURL,
                dateURL = selfURL,
                childPresenceType = type,
                startTime = date?.childPresence?.startTime,
                endTime = date?.childPresence?.endTime,
                callback = object : CallbackPost {
                    // After the update succeeds, the dates list is fetched again when `datesURL`
                    // is known, so the calling screen can replace its list with the server's
                    // current data.
                    override fun onSuccess() {
                        if (datesURL != null) {
                            schedule.getDates(datesURL!!, callback = object : CallbackDates<ScheduleDate> {
                                override fun onSuccess(dates: ArrayList<ScheduleDate>, datesNextURL: String?) {
                                    // The work is wrapped in `runOnUiThread` so that dismissing
                                    // the dialog, setting the result and finishing run on the main
                                    // thread whatever thread the callback uses.
                                    runOnUiThread {
                                        loader?.dismissAllowingStateLoss()
                                        val resultIntent = Intent()
                                        // Passes the fresh dates and the next-page URL back to the
                                        // caller under the `OUT_` keys.
                                        resultIntent.putExtra(OUT_DATES_KEY, dates)
                                        resultIntent.putExtra(OUT_DATES_NEXT_URL_KEY, datesNextURL)
                                        setResult(RESULT_OK, resultIntent)
                                        finish()
                                        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
                                    }
                                }
                                // The update has already been saved when this fails; the screen
                                // stays open with a generic error.
                                override fun onFailure() {
                                    runOnUiThread {
                                        loader?.dismissAllowingStateLoss()
                                        showErrorGeneral()
                                    }
                                }
                            })
                        }
                        else {
                            runOnUiThread {
                                loader?.dismissAllowingStateLoss()
                                // Without a dates URL the caller still gets `RESULT_OK`, but with
                                // no dates.
                                setResult(RESULT_OK, Intent())
                                finish()
                                overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
                            }
                        }
                    }

                    override fun onFailure(errorCode: String?, errorMessage: String?) {
                        runOnUiThread {
                            loader?.dismissAllowingStateLoss()
                            // A message from the server is shown as is; without one, the generic
                            // error is used.
                            if (errorMessage != null) {
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                            }
                            else {
                                showErrorGeneral()
                            }
                        }
                    }
                }
            )
        }
    }
    //endregion

    //region Error handling
    internal fun showErrorGeneral() {
        val toast = Toast.makeText(this, R.string.login_general_error, Toast.LENGTH_LONG)
        // All three error toasts sit near the top of the screen, 130 pixels down.
        toast.setGravity(Gravity.TOP, 0, 130)
        toast.show()
    }

    private fun showErrorMissingTime() {
        val toast = Toast.makeText(this, R.string.schedule_day_error_missing_time, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 130)
        toast.show()
    }

    private fun showErrorWrongTimeOrder() {
        val toast = Toast.makeText(this, R.string.schedule_day_error_wrong_time_order, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 130)
        toast.show()
    }
    //endregion

    //region Companion
    companion object {
        /**
         * The intent extra keys this screen shares with its caller. `IN_` keys are read in
         * `onCreate`, `OUT_` keys are written to the result when a save succeeds.
         */
        const val IN_DATES_URL_KEY = "DATES_URL"
        const val IN_DATE_KEY = "DATE"
        const val MESSAGES_URL_KEY = "MESSAGES_URL"
        const val OUT_DATES_KEY = "DATES"
        const val OUT_DATES_NEXT_URL_KEY = "DATES_NEXT_URL"
    }
    //endregion
}
