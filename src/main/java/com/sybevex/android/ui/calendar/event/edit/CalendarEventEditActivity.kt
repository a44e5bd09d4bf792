/*
 * Lets the user create or edit one calendar event. The launching intent supplies the event, the
 * list of calendars and a create or edit mode. The edited title, description, date and calendar
 * are kept in this activity's fields and shown as rows through CalendarEventEditAdapter. Row
 * callbacks either change those fields or open the date and calendar pickers, whose results return
 * through onActivityResult; each change rebuilds the rows and re-checks the save button. Saving
 * patches an existing event or creates a new one, and delete asks for confirmation first. Each of
 * these requests shows a busy dialog, calls BackendCalendar, and on success returns the fetched
 * events with RESULT_OK before finishing.
 */
package com.sybevex.android.ui.calendar.event.edit

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.common.DateUtils
import com.sybevex.android.network.jsonapi.backend.BackendCalendar
import com.sybevex.android.network.jsonapi.backend.CalendarEventsCallback
import com.sybevex.android.network.jsonapi.models.calendar.Calendar
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent
import com.sybevex.android.ui.calendar.event.calendar.CalendarPickerActivity
import com.sybevex.android.ui.calendar.event.date.CalendarDatePickerActivity

import java.io.Serializable
import java.util.ArrayList

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * The activity is its own click listener for both toolbar buttons and the adapter's callback, so
 * toolbar taps and row events all come back to the methods below.
 */
class CalendarEventEditActivity : SybevexActivity(), View.OnClickListener, CalendarEventEditAdapterCallback {

    // region properties

    private val event: CalendarEvent? by lazy {
        // Null when no event was passed. Saving then creates a new event, and the delete row never
        // appears.
        intent.getSerializableExtra(KEY_EVENT) as? CalendarEvent
    }

    // Only the entries that really are calendars are kept
    private val allCalendars: List<Calendar> by lazy {
        (intent.getSerializableExtra(KEY_ALL_CALENDARS) as? ArrayList<*>)?.filterIsInstance<Calendar>() ?: arrayListOf()
    }

    /**
     * Only the two KEY_VIEW_TYPE_ constants change the toolbar texts; any other or missing value
     * leaves the layout's own text in place.
     */
    private val viewType: String? by lazy {
        intent.getSerializableExtra(KEY_VIEW_TYPE) as? String
    }

    /**
     * Set in onCreate to the event's date or today, and replaced by the date picker's result.
     */
    private var eventDate: LocalDate? = null

    /**
     * Holds the text the user typed and is written only by didUpdateTitle. Rows fall back to the
     * event's title while it is null, but refreshSaveButton and onSavePressed read only this
     * field.
     */
    private var eventTitle: String? = null

    /**
     * Starts as the event's first calendar and is replaced by the calendar picker's result. Saving
     * needs it to be non-null.
     */
    private var eventCalendar: Calendar? = null

    private lateinit var adapter: CalendarEventEditAdapter

    /**
     * One busy dialog shared by create, edit and delete; every backend callback and the delete
     * error branch dismiss it.
     */
    private var loader: BusyDialogFragment? = null

    // endregion

    // region companion

    companion object {
        /**
         * Intent extra keys the caller uses for the event, the selectable calendars and one of the
         * two view-type values below.
         */
        const val KEY_EVENT = "KEY_EVENT"
        const val KEY_ALL_CALENDARS = "KEY_ALL_CALENDARS"
        const val KEY_VIEW_TYPE = "KEY_VIEW_TYPE"

        const val KEY_VIEW_TYPE_CREATE = "KEY_VIEW_TYPE_CREATE"
        const val KEY_VIEW_TYPE_EDIT = "KEY_VIEW_TYPE_EDIT"
    }

    // endregion

    // region lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calendar_event_edit)

        // Dates move between the event, the rows and the backend as strings in this yyyy-MM-dd
        // pattern. Without an event, today is formatted and then parsed back to a LocalDate.
        val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val today = LocalDate.now()
        val todayString = DateUtils.dateString(today, dateFormatter)
        val eventDateString = event?.date ?: todayString
        // Covers a null result from DateUtils.dateString; eventDate then stays null and the save
        // button stays disabled.
        if (eventDateString != null) {
            eventDate = LocalDate.parse(eventDateString, dateFormatter)
        }

        // In create mode event is null, so no calendar is chosen until the picker returns one.
        eventCalendar = event?.calendars()?.first()
        setupView()
    }

    // endregion

    // region private

    private fun rebuildAdapterData() : ArrayList<Data> {
        val editedEvent = this.event

        val adapterData: ArrayList<Data> = arrayListOf()
        // A local that shadows the field, falling back to the stored title so an edit screen opens
        // filled in.
        val eventTitle = eventTitle ?: editedEvent?.title
        adapterData.add(Data.ItemTitle(eventTitle))
        adapterData.add(Data.ItemDividerShort())

        val description = eventDescription ?: editedEvent?.body
        adapterData.add(Data.ItemDescription(description))
        adapterData.add(Data.ItemDivider())
        adapterData.add(Data.ItemDividerSection())
        adapterData.add(Data.ItemDivider())

        val eventDateString = DateUtils.dateString(eventDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        // When no string can be made from eventDate, the row shows the event's raw date string
        // instead.
        val eventDateTitle = eventDateString ?: editedEvent?.date
        adapterData.add(Data.ItemDate(eventDateTitle))
        adapterData.add(Data.ItemDividerShort())

        val currentCalendar = eventCalendar ?: event?.calendars()?.first()
        adapterData.add(Data.ItemCalendar(currentCalendar))
        adapterData.add(Data.ItemDivider())


        // The delete row is added only for an existing event whose canDelete is true.
        if (editedEvent != null && editedEvent.canDelete()) {
            adapterData.add(Data.ItemDelete())
            adapterData.add(Data.ItemDivider())
        }

        return adapterData
    }

    /**
     * Must run after onCreate has set eventDate and eventCalendar, because the first rows and the
     * save button state come from them. It also sets the lateinit adapter that onActivityResult
     * later updates.
     */
    private fun setupView() {
        val adapterData = rebuildAdapterData()
        adapter = CalendarEventEditAdapter(adapterData, this)

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@CalendarEventEditActivity)
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Both buttons share this activity as listener; onClick tells them apart by view id.
        findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.cancelButton).setOnClickListener(this)
        findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.saveButton).setOnClickListener(this)

        refreshViewTitle()
        refreshSaveButton()
    }

    // endregion

    // region click handling

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancelButton -> {
                // Leaves without calling setResult, so the caller gets Android's default
                // RESULT_CANCELED.
                this.onBackPressed()
            }
            R.id.saveButton -> {
                onSavePressed()
            }
        }
    }

    // endregion

    // region helpers

    private var eventDescription: String? = null

    /**
     * Save is enabled only when there is a date, a calendar and a title with at least one
     * non-space character. For example, a title of three spaces trims to empty and keeps the
     * button disabled and grey. The description plays no part.
     */
    private fun refreshSaveButton() {
        val title = eventTitle
        val date = eventDate
        val eventCalendar = eventCalendar

        if (date != null && eventCalendar != null && !title.isNullOrEmpty() && title.trim().isNotEmpty()) {
            findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.saveButton).apply {
                isEnabled = true
                setTextColor(ContextCompat.getColor(this@CalendarEventEditActivity, R.color.accent))
            }
        } else {
                findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.saveButton).apply {
                isEnabled = false
                setTextColor(ContextCompat.getColor(this@CalendarEventEditActivity, R.color.light_grey))
            }
        }
    }

    private fun refreshViewTitle() {
        // Changes both the screen title and the save button's text, so the button reads as add or
        // save to match the mode.
        if (viewType == KEY_VIEW_TYPE_CREATE) {

            findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.titleTextView).apply {
                text = resources.getString(R.string.calendar_event_view_create_title)
            }

            findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.saveButton).apply {
                text = resources.getString(R.string.calendar_event_add_button)
            }

        } else if (viewType == KEY_VIEW_TYPE_EDIT) {

            findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.titleTextView).apply {
                text = resources.getString(R.string.calendar_event_view_edit_title)
            }

            findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.saveButton).apply {
                text = resources.getString(R.string.calendar_event_save_button)
            }
        }

    }

    /**
     * Trims the title and description before sending them. An event with both an id and a self URL
     * is patched. No event, or an event without a self URL, leads to a new event being created.
     * Every other gap in the input ends in the same general error toast and sends no request.
     */
    private fun onSavePressed() {
        val eventDescription = eventDescription?.trim()
        val eventTitle = eventTitle?.trim()
        val eventDate = eventDate
        val eventCalendar = eventCalendar

        // Only a null title is rejected here; an empty trimmed title is kept out by the disabled
        // save button instead.
        if (eventTitle != null && eventDate != null) {
            val eventDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            val eventDateString = DateUtils.dateString(eventDate, eventDateFormatter)
            if (eventDateString != null && eventCalendar != null) {
                val event = this.event
                if (event != null && event.selfURL() != null) {
                    val eventID = event.id
                    val eventURL = event.selfURL()
                    if (eventID != null && eventURL != null) {
                        // The single chosen calendar is wrapped in a list because the backend
                        // calls take a list of calendars.
                        editEvent(
                            eventID = eventID,
                            eventURL = eventURL,
                            title = eventTitle,
                            description = eventDescription,
                            eventDate = eventDateString,
                            eventCalendars = arrayListOf(eventCalendar)
                        )
                    } else {
                        Toast.makeText(this@CalendarEventEditActivity, getActivity().resources.getString(
                            R.string.login_general_error), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    createNewEvent(
                        title = eventTitle,
                        description = eventDescription,
                        eventDate = eventDateString,
                        eventCalendars = arrayListOf(eventCalendar)
                    )
                }

            } else {

                Toast.makeText(this@CalendarEventEditActivity, getActivity().resources.getString(R.string.login_general_error), Toast.LENGTH_SHORT).show()
            }
        } else {

            Toast.makeText(this@CalendarEventEditActivity, getActivity().resources.getString(R.string.login_general_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both callbacks post their work with runOnUiThread, so the dialog, result and toast calls run
     * on the main thread whichever thread BackendCalendar calls back on.
     */
    private fun createNewEvent(title: String, description: String?, eventDate: String, eventCalendars: ArrayList<Calendar>) {
        loader = BusyDialogFragment.show(this@CalendarEventEditActivity.supportFragmentManager)
        BackendCalendar(this@CalendarEventEditActivity).createEventAndFetch(
            title,
            description,
            eventDate,
            eventCalendars,
            object: CalendarEventsCallback {
                override fun onSuccess(events: ArrayList<CalendarEvent>) {
                    getActivity().runOnUiThread {
                        // dismissAllowingStateLoss avoids the exception a plain dismiss throws if
                        // the activity's state has already been saved when the response arrives.
                        this@CalendarEventEditActivity.loader?.dismissAllowingStateLoss()
                        this@CalendarEventEditActivity.setResult(Activity.RESULT_OK, Intent().apply {
                            // The refreshed events go back to the caller under this literal key,
                            // which is not one of the companion constants.
                            putExtra("KEY_EVENTS", events)
                        })
                        this@CalendarEventEditActivity.finish()
                    }
                }

                // On failure the screen stays open with its edits intact, so the user can tap save
                // again.
                override fun onFailure() {
                    getActivity().runOnUiThread {
                        this@CalendarEventEditActivity.loader?.dismissAllowingStateLoss()
                        Toast.makeText(this@CalendarEventEditActivity, getActivity().resources.getString(R.string.login_general_error), Toast.LENGTH_SHORT).show()
                    }
                }

            }
        )
    }

    /**
     * Works the same way as createNewEvent, but patches the existing event, identified by its id
     * and self URL.
     */
    private fun editEvent(eventID: String, eventURL: String, title: String, description: String?, eventDate: String, eventCalendars: ArrayList<Calendar>) {
        loader = BusyDialogFragment.show(this@CalendarEventEditActivity.supportFragmentManager)
        BackendCalendar(this@CalendarEventEditActivity).patchEventAndFetch(
            eventID,
            eventURL,
            title,
            description,
            eventDate,
            eventCalendars,
            object: CalendarEventsCallback {
                override fun onSuccess(events: ArrayList<CalendarEvent>) {
                    getActivity().runOnUiThread {
                        this@CalendarEventEditActivity.loader?.dismissAllowingStateLoss()
                        this@CalendarEventEditActivity.setResult(Activity.RESULT_OK, Intent().apply {
                            putExtra("KEY_EVENTS", events)
                        })
                        this@CalendarEventEditActivity.finish()
                    }
                }

                override fun onFailure() {
                    getActivity().runOnUiThread {
                        this@CalendarEventEditActivity.loader?.dismissAllowingStateLoss()
                        Toast.makeText(this@CalendarEventEditActivity, getActivity().resources.getString(R.string.login_general_error), Toast.LENGTH_SHORT).show()
                    }
                }

            }
        )
    }


    // endregion

    // region Overridden: onActivityResult

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 4000: date picker, 4001: calendar picker
        if (requestCode == 4000) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.extras != null) {
                    // A missing or wrongly typed extra sets eventDate to null, which disables save
                    // after the refresh below.
                    eventDate = data?.getSerializableExtra("KEY_EVENT_DATE") as? LocalDate

                    // The whole row list is rebuilt so the date row shows the new value; the save
                    // button is checked again because the date is one of its conditions.
                    val adapterData = rebuildAdapterData()
                    adapter.update(adapterData)
                    refreshSaveButton()
                }
            }
        } else if (requestCode == 4001) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.extras != null) {
                    // Same handling as the date result: a missing calendar extra clears the
                    // selection and disables save.
                    eventCalendar = data?.getSerializableExtra("KEY_EVENT_CALENDAR") as? Calendar

                    val adapterData = rebuildAdapterData()
                    adapter.update(adapterData)
                    refreshSaveButton()
                }
            }
        }
    }

    // endregion

    // region Overridden: CalendarEventEditAdapterCallback

    override fun didSelectDatePicker() {
        val datePickerIntent = Intent(this@CalendarEventEditActivity, CalendarDatePickerActivity::class.java).apply {
            // Passes the current date so the picker can open on it; the cast lets a null date go
            // in as a Serializable extra.
            putExtra("KEY_EVENT_DATE", eventDate as Serializable?)
        }
        getActivity().startActivityForResult(datePickerIntent, 4000)
    }

    override fun didSelectCalendarPicker() {
        val calendarPickerIntent = Intent(this@CalendarEventEditActivity, CalendarPickerActivity::class.java).apply {
            // Only the id of the selected calendar is sent. The full list is copied into a new
            // ArrayList because putExtra needs a concrete Serializable list type.
            putExtra("KEY_EVENT_CALENDAR", eventCalendar?.id)
            val allCalendarsArray: ArrayList<Calendar> = arrayListOf()
            allCalendars.forEach { calendar ->
                allCalendarsArray.add(calendar)
            }
            putExtra("KEY_ALL_CALENDARS", allCalendarsArray)
        }
        getActivity().startActivityForResult(calendarPickerIntent, 4001)
    }

    /**
     * A title change only re-checks the save button; the rows are not rebuilt.
     */
    override fun didUpdateTitle(title: String) {
        eventTitle = title
        refreshSaveButton()
    }

    /**
     * The description does not affect whether save is enabled, but it is stored so onSavePressed
     * and later row rebuilds use the edited text.
     */
    override fun didUpdateDescription(description: String) {
        eventDescription = description
        refreshSaveButton()
    }

    override fun didSelectDeleteEvent() {
        // Only the positive button calls confirmDelete; the negative button has no listener and
        // just closes the dialog.
        val alertDialog = AlertDialog.Builder(this, R.style.schedule_dialog)
        alertDialog.setTitle(R.string.calendar_event_delete_alert_title)
        alertDialog.setMessage(R.string.calendar_event_delete_alert_body)
        alertDialog.setPositiveButton(R.string.calendar_event_delete_alert_action) { _, _ ->
            confirmDelete()
        }
        alertDialog.setNegativeButton( R.string.calendar_event_delete_alert_cancel, null)
        val dialog = alertDialog.create()
        dialog.show()
        // The button color can only be set after show(), because before that the dialog has not
        // created its buttons.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(getActivity(), R.color.accent))
    }

    /**
     * The busy dialog is shown before the event is checked, so the else branch has to dismiss it
     * again. An event without a self URL gets the error toast and sends no request.
     */
    private fun confirmDelete() {
        loader = BusyDialogFragment.show(this@CalendarEventEditActivity.supportFragmentManager)
        val event = this.event
        if (event != null && event.selfURL() != null) {
            // On success the remaining events go back to the caller under the same KEY_EVENTS key
            // that create and edit use.
            BackendCalendar(this).deleteEventAndFetchEvents(
                event.selfURL()!!,
                object : CalendarEventsCallback {
                    override fun onSuccess(events: ArrayList<CalendarEvent>) {
                        getActivity().runOnUiThread {
                            this@CalendarEventEditActivity.loader?.dismissAllowingStateLoss()
                            this@CalendarEventEditActivity.setResult(Activity.RESULT_OK, Intent().apply {
                                putExtra("KEY_EVENTS", events)
                            })
                            this@CalendarEventEditActivity.finish()
                        }
                    }

                    override fun onFailure() {
                        getActivity().runOnUiThread {
                            this@CalendarEventEditActivity.loader?.dismissAllowingStateLoss()
                            Toast.makeText(this@CalendarEventEditActivity, getActivity().resources.getString(R.string.login_general_error), Toast.LENGTH_SHORT).show()
                        }
                    }

                }
            )
        } else {
            loader?.dismissAllowingStateLoss()
            Toast.makeText(this@CalendarEventEditActivity, getActivity().resources.getString(R.string.login_general_error), Toast.LENGTH_SHORT).show()
        }
    }

    // endregion

}
