/*
 * Lets the user edit one weekday of a schedule: whether the child is absent, the start and end
 * times, and a message. The Weekday from the intent is the only state, and every screen edits it
 * in place. The time picker and message screens are opened for result, and onActivityResult writes
 * their values back into weekday. Then refresh rebuilds the five-row list and turns on the save
 * button. On save the times are checked and the edited Weekday goes back to the caller under
 * OUT_WEEKDAY_KEY.
 */
package com.sybevex.android.ui.schedule.day

import android.app.Activity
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
import com.sybevex.android.network.jsonapi.models.schedule.ChildPresence
import com.sybevex.android.network.jsonapi.models.schedule.SchoolRegularOpenHours
import com.sybevex.android.network.jsonapi.models.schedule.Weekday
import com.sybevex.android.network.jsonapi.models.schedule.WeekdayOpenHours
import com.sybevex.android.ui.schedule.create.CreateScheduleActivity.ScheduleCreationType
import com.sybevex.android.ui.schedule.time.ScheduleTimePickerActivity
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import java.util.Locale

class ScheduleDayActivity : SybevexActivity(), ScheduleDayRecyclerAdapterCallback, View.OnClickListener {

    companion object {
        const val IN_WEEKDAY_KEY = "WEEKDAY"
        const val IN_OPEN_HOURS_KEY = "OPEN_HOURS"
        const val IN_SCHEDULE_TYPE_KEY = "SCHEDULE_TYPE"
        /**
         * Same string as IN_WEEKDAY_KEY, so the caller reads the edited weekday back under the key
         * it sent it with.
         */
        const val OUT_WEEKDAY_KEY = "WEEKDAY"
    }

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: ScheduleDayRecyclerAdapter
    /**
     * Rows shown by the adapter; every setDataModel call replaces this with a new list rather than
     * changing it in place.
     */
    private var dataSet: ArrayList<DataItem> = arrayListOf()
    /**
     * Edited in place by the toggle and result handlers; stays null when the intent carries no
     * weekday, and then those edits do nothing.
     */
    private var weekday: Weekday? = null
    private var openHours: SchoolRegularOpenHours? = null
    /**
     * Kept when the extra is missing or is not a ScheduleCreationType.
     */
    private var type: ScheduleCreationType = ScheduleCreationType.NEW_BASE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.extras != null) {
            type = intent.getSerializableExtra(IN_SCHEDULE_TYPE_KEY) as? ScheduleCreationType ?: ScheduleCreationType.NEW_BASE
            weekday = intent.getSerializableExtra(IN_WEEKDAY_KEY) as? Weekday
            openHours = intent.getSerializableExtra(IN_OPEN_HOURS_KEY) as? SchoolRegularOpenHours
        }

        setContentView(R.layout.schedule_day)
        // setupToolbar reads weekday and type, so the extras must be read first; setDataModel must
        // run before setRVAdapter because the adapter is built from dataSet.
        setupToolbar()
        setDataModel()
        setRVAdapter()
        setRVLayoutManager()
        // Rebuilds the rows once more and starts with the save button disabled until something is
        // edited.
        refresh(false)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    override fun onClick(view: View?) {
        view?.let {
            when (it.id) {
                R.id.backButton -> {
                    onBackPressed()
                }
                R.id.saveButton -> {
                    onSaveDay()
                }
            }
        }
    }

    /**
     * Rebuilds the rows from weekday and hands them to the adapter; hasUpdates true enables save
     * in the accent colour, false disables it and greys it out.
     */
    private fun refresh(hasUpdates: Boolean) {
        setDataModel()
        adapter.update(dataSet)

        if (hasUpdates) {
            findViewById<Button>(R.id.saveButton).isEnabled = true
            findViewById<Button>(R.id.saveButton).setTextColor(ContextCompat.getColor(this, R.color.accent))
        } else {
            findViewById<Button>(R.id.saveButton).isEnabled = false
            findViewById<Button>(R.id.saveButton).setTextColor(ContextCompat.getColor(this, R.color.light_grey))
        }
    }

    private fun onSaveDay() {
        // Check if there are time entities present. In case of absence no time has to be defined
        if (weekday?.childPresence?.type == "absent") {
            save()
        } else if (weekday?.childPresence?.startTime == null) {
            showErrorMissingTime()
        } else if (weekday?.childPresence?.endTime == null) {
            showErrorMissingTime()
        } else {
            // Compare start and end time to be in right order
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            // The stored strings must match HH:mm, as onActivityResult writes them, or parse
            // throws.
            val start = LocalTime.parse(weekday?.childPresence?.startTime, formatter)
            val end = LocalTime.parse(weekday?.childPresence?.endTime, formatter)
            // Equal times are rejected too: 09:00 to 09:00 shows the error, while 09:00 to 09:30
            // saves.
            if (start >= end) {
                showErrorWrongTimeOrder()
            } else {
                save()
            }
        }
    }

    private fun save() {
        val result = Intent()
        // weekday goes back as edited in place, with any picked times, absence state and message.
        result.putExtra(OUT_WEEKDAY_KEY, weekday)
        setResult(Activity.RESULT_OK, result)
        this.finish()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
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

    private fun setupToolbar() {
        findViewById<ImageButton>(R.id.backButton).setOnClickListener(this)
        findViewById<Button>(R.id.saveButton).setOnClickListener(this)

        weekday?.let {
            // DayOfWeek.of accepts 1 (Monday) to 7 (Sunday) and throws otherwise; the title shows
            // the full name in the device locale, capitalized.
            val day = DayOfWeek.of(it.weekday).getDisplayName(TextStyle.FULL, Locale.getDefault()).capitalize()
            findViewById<TextView>(R.id.titleTextView).text = day
        }

        // A type that is neither base nor deviation leaves the subtitle as the layout sets it.
        if (type.isBase()) {
            findViewById<TextView>(R.id.subtitleTextView).text = getString(R.string.schedule_create_title_base)
        } else if (type.isDeviation()) {
            findViewById<TextView>(R.id.subtitleTextView).text = getString(R.string.schedule_create_title_deviation)
        }
    }

    private fun setDataModel() {
        // Row order is fixed: absence toggle, start time, end time, message header, message.
        // Missing times are passed as empty strings.
        val data = arrayListOf<DataItem>()
        data.add(DataItem.Absence(weekday?.childPresence?.type))
        data.add(DataItem.Time(
                weekday?.childPresence?.type, DataItemType.START_TIME, weekday?.childPresence?.startTime ?: ""))
        data.add(DataItem.Time(
                weekday?.childPresence?.type, DataItemType.END_TIME, weekday?.childPresence?.endTime ?: ""))
        data.add(DataItem.MessageHeader())
        data.add(DataItem.Message(weekday?.message))
        dataSet = data
    }

    private fun setRVAdapter() {
        adapter = ScheduleDayRecyclerAdapter(dataSet, this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun setRVLayoutManager() {
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // Tells the RecyclerView that its own size does not change with the adapter contents.
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
    }

    override fun didToggleAbsence(absent: Boolean) {
        if (absent) {
            // Toggling either way replaces childPresence with one whose start and end times are
            // null, so any earlier times are cleared.
            weekday?.childPresence = ChildPresence(null, null, "absent")
        } else {
            weekday?.childPresence = ChildPresence(null, null, "scheduled")
        }
        refresh(true)
    }

    override fun didSelectCreateMessage() {
        val intent = Intent(activity, ScheduleDayMessageActivity::class.java)
        // The current message, possibly null, fills the editor at the start.
        intent.putExtra(ScheduleDayMessageActivity.MESSAGE_KEY, weekday?.message)
        // Request code of the message screen
        activity.startActivityForResult(intent, 3008)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    override fun didSelectTimePicker(type: DataItemType) {
        // Take the child presence time and fall back to the open hours of the weekday.
        // Since array of openHours weekdays starts with 0, we have to shift the weekday number by 1.
        var timeString: String? = null
        weekday?.let {
            // Example: weekday 1 (Monday) reads the open hours at index 0.
            val regularWeekday = it.weekday - 1
            if (type == DataItemType.START_TIME) {
                // A stored child start time comes first, then the open-hours start for that day;
                // if both are null, the picker gets the current time below.
                timeString = it.childPresence!!.startTime ?: openHours?.weekdays?.get(regularWeekday)?.startTime
            } else {
                // Any other row type leaves timeString null.
                if (type == DataItemType.END_TIME) {
                    timeString = it.childPresence!!.endTime ?: openHours?.weekdays?.get(regularWeekday)?.endTime
                }
            }
        }

        // Extract open hours for set minimum and maximum time in time picker
        var openHoursWeekday: WeekdayOpenHours? = null
        weekday?.let {
            val regularWeekday = it.weekday - 1
            // Open hours for the day, sent as the picker's bounds; null when no open hours were
            // passed in.
            openHoursWeekday = openHours?.weekdays?.get(regularWeekday)
        }

        val formatter = DateTimeFormatter.ofPattern("HH:mm")

        // Send the time to time picker and always ensure that at least a value is set
        // by taking current time as default in case no time was set until now
        val defaultTime: LocalTime = timeString?.let { LocalTime.parse(it, formatter) } ?: LocalTime.now()

        val intent = Intent(activity, ScheduleTimePickerActivity::class.java)
        intent.putExtra("OPEN_HOURS_START", openHoursWeekday?.startTime)
        intent.putExtra("OPEN_HOURS_END", openHoursWeekday?.endTime)
        intent.putExtra("DEFAULT_TIME", defaultTime)
        // The picker type follows the row: START_TIME gives START, any other type gives END.
        intent.putExtra("TIME_PICKER_TYPE", if (type == DataItemType.START_TIME) ScheduleTimePickerActivity.TimePickerType.START else ScheduleTimePickerActivity.TimePickerType.END)
        // Request codes for start time and end time results
        val requestCode = if (type == DataItemType.START_TIME) 3003 else 3004
        // onActivityResult matches 3003 and 3004 to decide which time the result sets.
        activity.startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A result that is not OK, such as backing out of the picker, leaves weekday as it was.
        if (requestCode == 3003 && resultCode == Activity.RESULT_OK) {
            data?.extras?.let {
                val formatter = DateTimeFormatter.ofPattern("HH:mm")

                val timePicked = it.getSerializable("TIME") as? LocalTime
                // Stored back as HH:mm so onSaveDay can parse it; a missing or non-LocalTime TIME
                // extra clears the start time.
                weekday?.childPresence?.startTime = timePicked?.format(formatter)
                // Picking a time also ends an absent state, so the save checks the times again.
                weekday?.childPresence?.type = "scheduled"
                this.refresh(hasUpdates = true)
            }
        } else if (requestCode == 3004 && resultCode == Activity.RESULT_OK) {
            data?.extras?.let {
                val formatter = DateTimeFormatter.ofPattern("HH:mm")

                val timePicked = it.getSerializable("TIME") as? LocalTime
                weekday?.childPresence?.endTime = timePicked?.format(formatter)
                weekday?.childPresence?.type = "scheduled"
                this.refresh(hasUpdates = true)
            }
        } else if (requestCode == 3008 && resultCode == Activity.RESULT_OK) {
            data?.let {
                if (it.extras != null) {
                    // A result without extras changes nothing; a MESSAGE extra that is not a
                    // String sets the message to null.
                    weekday?.message = it.getSerializableExtra(ScheduleDayMessageActivity.MESSAGE_KEY) as? String
                    refresh(hasUpdates = true)
                }
            }
        }
    }
}
