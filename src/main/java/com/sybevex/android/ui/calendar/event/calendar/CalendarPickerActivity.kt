/*
 * Lets the user pick one calendar from a list passed in the launching intent and returns it as the
 * activity result. onCreate reads the preselected id and the calendars, then hands
 * CalendarPickerAdapter a flat list of calendar rows and dividers. Rows report taps through
 * didSelectCalendar, which toggles selectedId, updates the Done button and rebuilds the whole
 * list. Done packs the matching calendar into the result intent and finishes.
 */
package com.sybevex.android.ui.calendar.event.calendar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.models.calendar.Calendar

class CalendarPickerActivity : SybevexActivity(), CalendarPickerAdapterCallback, View.OnClickListener {

    /**
     * Intent extra keys: the launcher passes the selected calendar's id and all calendars, and the
     * result carries the chosen calendar under KEY_EVENT_CALENDAR.
     */
    companion object {
        const val KEY_EVENT_CALENDAR = "KEY_EVENT_CALENDAR"
        const val KEY_ALL_CALENDARS = "KEY_ALL_CALENDARS"
    }

    private lateinit var adapter: CalendarPickerAdapter
    /**
     * Id of the chosen calendar, or null when none is chosen. It is compared with Calendar.id both
     * to mark rows and to find the result.
     */
    private var selectedId: String? = null
    private var adapterData: ArrayList<Data> = arrayListOf()
    private var allCalendars: List<Calendar> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calendar_event_calendar_picker)

        // as? yields null when the extra is absent or not a String, which leaves every row
        // unselected.
        selectedId = intent.getSerializableExtra("KEY_EVENT_CALENDAR") as? String
        // Entries that are not Calendar are dropped, and a missing extra gives an empty list and
        // so an empty picker.
        allCalendars = (intent.getSerializableExtra("KEY_ALL_CALENDARS") as? ArrayList<*>)?.filterIsInstance<Calendar>() ?: arrayListOf()
        adapterData = rebuildData(ArrayList(allCalendars), selectedId)

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@CalendarPickerActivity)
            // Inside apply, adapter names the RecyclerView's own property, so the activity's
            // lateinit field is set through the qualified this in also.
            adapter = CalendarPickerAdapter(adapterData, this@CalendarPickerActivity).also { this@CalendarPickerActivity.adapter = it }
        }

        findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.backButton).setOnClickListener(this)
        findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.doneButton).setOnClickListener(this)
    }

    /**
     * Each calendar becomes a row followed by a divider, the last one included. For example,
     * calendars A and B with selectedId B give [A unselected, divider, B selected, divider].
     */
    private fun rebuildData(calendars: ArrayList<Calendar>, selectedId: String?): ArrayList<Data> {
        return ArrayList<Data>().apply {
            calendars.forEach { calendar ->
                val selected = calendar.id == selectedId
                add(Data.ItemCalendar(calendar, selected))
                add(Data.ItemDivider())
            }
        }
    }

    /**
     * CalendarPickerAdapterCallback
     */
    override fun didSelectCalendar(calendar: Calendar) {
        // Tapping the already selected calendar clears the selection and disables Done. Tapping
        // any other calendar selects it and enables Done, so at most one calendar is selected.
        if (selectedId == calendar.id) {
            selectedId = null
            findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.doneButton).isEnabled = false
            findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.doneButton).setTextColor(
                ContextCompat.getColor(this, R.color.light_grey))
        } else {
            selectedId = calendar.id
            findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.doneButton).isEnabled = true
            findViewById<View>(R.id.toolbar).findViewById<Button>(R.id.doneButton).setTextColor(
                ContextCompat.getColor(this, R.color.accent))
        }
        // The list is rebuilt from allCalendars and swapped in whole, so both the old and the new
        // check marks redraw.
        adapterData = rebuildData(ArrayList(allCalendars), selectedId)
        adapter.update(adapterData)
    }

    /**
     * OnClick
     */
    override fun onClick(p0: View?) {
        // Only the toolbar's back and done buttons are registered with this listener, in onCreate.
        when(p0?.id) {
            R.id.backButton -> onBackPressed()
            R.id.doneButton -> onDonePressed()
        }
    }

    private fun onDonePressed() {
        val intent = Intent()
        // This returns the matching Calendar rather than its id, and no calendar when none is
        // selected.
        allCalendars.firstOrNull { it.id == selectedId }?.also { intent.putExtra(KEY_EVENT_CALENDAR, it)}
        // RESULT_OK is set in both cases, so the caller tells "none" apart by the missing extra.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
