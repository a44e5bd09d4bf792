/*
 * Shows one calendar event from the launching intent as a list of rows, and offers an edit screen
 * when the event allows editing. onCreate reads the event and the calendar list from extras, sets
 * the toolbar subtitle, builds the rows, and only then calls setupLayout, because the adapter
 * keeps the list instance it receives. A successful edit result is passed on to this screen's
 * caller, and the screen then closes.
 */
package com.sybevex.android.ui.calendar.event.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.DateUtils
import com.sybevex.android.network.jsonapi.models.calendar.Calendar
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent
import com.sybevex.android.ui.calendar.event.edit.CalendarEventEditActivity

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class CalendarEventActivity : SybevexActivity(), View.OnClickListener {

    /**
     * Extra keys used both to receive data here and to pass it on to the edit screen.
     */
    companion object {
        const val KEY_EVENT = "KEY_EVENT"
        const val KEY_ALL_CALENDARS = "KEY_ALL_CALENDARS"
    }

    private var event: CalendarEvent? = null
    private var dataSet = arrayListOf<Data>()
    private var allCalendars = arrayListOf<Calendar>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calendar_event)
        // A missing extra or one that is not an event leaves event null; the rows are still built,
        // with null fields.
        event = intent.getSerializableExtra(KEY_EVENT) as? CalendarEvent
        val calendars = intent.getSerializableExtra(KEY_ALL_CALENDARS) as? ArrayList<*>
        // Extras come back as an untyped list, so only Calendar elements are kept; a missing extra
        // gives an empty list.
        allCalendars =
            ((calendars ?: arrayListOf<Calendar>()).filterIsInstance<Calendar>()).toCollection(
                ArrayList()
            )
        setupData()
        setupAdapterData()
        setupLayout()
    }

    private fun setupLayout() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            CalendarEventAdapter(this.dataSet)
        findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.backButton)
            .setOnClickListener(this)
        findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.editEventButton)
            .setOnClickListener(this)
        // Edit button is visible only when an event is present and canEdit() returns true;
        // otherwise it is set to GONE and takes no space.
        if (event?.canEdit() == true) {
            findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.editEventButton).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.editEventButton).visibility = View.GONE
        }
    }

    private fun setupData() {
        this.event?.date?.let {
            // Expects a four-digit year, two-digit month and two-digit day joined by hyphens; any
            // other form makes parse throw, which aborts onCreate.
            val date = LocalDate.parse(it, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            val text = DateUtils.dateString(date, DateTimeFormatter.ofPattern("d LLL yyy"))
            findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.subtitleTextView).text = text
        }
    }

    private fun setupAdapterData() {
        val data = arrayListOf<Data>()
        data.add(Data.ItemCalendarEventTitle(event?.title))
        data.add(Data.ItemDividerShort())
        data.add(Data.ItemCalendarEventDescription(event?.body))
        data.add(Data.ItemDivider())
        data.add(Data.ItemCalendarEventDate(event?.date))
        data.add(Data.ItemDividerShort())
        // Calendar row is added only when calendars() returns a list, but the short divider after
        // it is added either way.
        event?.calendars()?.let { calendars ->
            data.add(Data.ItemCalendarEventCalendar(ArrayList(calendars)))
        }
        data.add(Data.ItemDividerShort())
        data.add(Data.ItemCalendarEventInfo(event?.updatedBy, event?.updated))
        // Replaces the field with a new list; setupLayout must run after this, since the adapter
        // it creates holds this instance.
        this.dataSet = data
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.backButton -> onBackPressed()
            R.id.editEventButton -> onEditPressed()
        }
    }

    private fun onEditPressed() {
        val intent = Intent(this, CalendarEventEditActivity::class.java)
        intent.putExtra(KEY_EVENT, event)
        intent.putExtra(KEY_ALL_CALENDARS, ArrayList(allCalendars))
        intent.putExtra("KEY_VIEW_TYPE", "KEY_VIEW_TYPE_EDIT")
        // 4002 is the request code that onActivityResult matches to recognize the edit screen's
        // result.
        this.activity.startActivityForResult(intent, 4002)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode) {
            4002 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Only CalendarEvent elements are forwarded; a missing or non-list extra
                        // forwards an empty list. A cancelled edit or a null intent leaves this
                        // screen open.
                        val events = (data.getSerializableExtra("KEY_EVENTS") as? ArrayList<*>)?.filterIsInstance<CalendarEvent>() ?: listOf()
                        val intent = Intent()
                        intent.putExtra("KEY_EVENTS", ArrayList(events))
                        this.setResult(RESULT_OK, intent)
                        this.finish()
                    }
                }
            }
        }
    }
}
