/*
 * Shows the user's calendar events as a single-column list and keeps it current through
 * pull-to-refresh and the results of the event screens. The calendars and events arrive first as
 * intent extras, and rebuildAdapterData turns the events into adapter rows. Each later change
 * swaps the fields, rebuilds the rows and hands them to CalendarRecyclerAdapter.update. Row taps
 * come back through didSelectEvent, which opens the event screen with request code 4002. The add
 * button opens the editor with 4003, and onActivityResult matches both codes to reload the events.
 */
package com.sybevex.android.ui.calendar.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.extra.view.SybevexSwipeToRefresh
import com.sybevex.android.network.jsonapi.backend.BackendCalendar
import com.sybevex.android.network.jsonapi.backend.CalendarInfoCallback
import com.sybevex.android.network.jsonapi.models.calendar.Calendar
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent
import com.sybevex.android.ui.calendar.event.edit.CalendarEventEditActivity
import com.sybevex.android.ui.calendar.event.view.CalendarEventActivity

class CalendarActivity: SybevexActivity(), CalendarRecyclerAdapterCallback, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept because event screens need the full calendar list; onRefresh replaces it, while
     * activity results never do.
     */
    private var calendars: List<Calendar> = mutableListOf()
    private var events: List<CalendarEvent> = mutableListOf()
    private lateinit var adapter: CalendarRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calendar)

        // A missing extra or one that is not an ArrayList yields an empty list, and elements of
        // any other type are dropped by filterIsInstance instead of failing the cast.
        this.calendars = (this.intent.getSerializableExtra(KEY_CALENDARS) as? ArrayList<*>)?.filterIsInstance<Calendar>() ?: mutableListOf()
        this.events = (this.intent.getSerializableExtra(KEY_EVENTS) as? ArrayList<*>)?.filterIsInstance<CalendarEvent>() ?: mutableListOf()

        var items = rebuildAdapterData()
        this.adapter = CalendarRecyclerAdapter(items, this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = this.adapter
        this.setupLayoutManager()

        findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.backButton).setOnClickListener(this)
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.titleTextView).text = getString(R.string.calendar_title)
        findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.addEventButton).setOnClickListener(this)
        findViewById<SybevexSwipeToRefresh?>(R.id.swipeRefreshLayout)?.setOnRefreshListener(this)
        findViewById<SybevexSwipeToRefresh?>(R.id.swipeRefreshLayout)?.setColorSchemeResources(R.color.accent, R.color.primary)
    }

      /**
       * Builds a header only when there is at least one event, then each event followed by a
       * divider, so two events give header, event, divider, event, divider (five rows) and no
       * events give zero rows.
       */
      fun rebuildAdapterData(): ArrayList<Data> {

          val items = ArrayList<Data>()

          if (this.events.isNotEmpty()) {
              items.add(Data.ItemCalendarHeader(getString(R.string.calendar_header_date)))
          }

          this.events.forEach { event ->
              items.add(Data.ItemCalendarEvent(event))
              items.add(Data.ItemDivider())
          }

          return items
      }

    private fun setupLayoutManager() {
        // One span with every item taking one span makes each row full width, so the grid behaves
        // as a plain vertical list.
        val layoutMnr = GridLayoutManager(this, 1)
        layoutMnr.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int { return 1 }
        }
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutMnr
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backButton -> {
                onBackPressed()
            }
            R.id.addEventButton -> {
                this.onAddEventPressed()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so the closing transition uses these animations instead of the
        // default ones.
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    companion object {
        const val KEY_CALENDARS = "KEY_CALENDARS"
        const val KEY_EVENTS = "KEY_EVENTS"
    }

    /**
     * Shows the spinner before the request; both callbacks stop it, and only success replaces
     * data.
     */
    override fun onRefresh() {
        this.toggleRefreshing(true)
        var backend = BackendCalendar(this)
        backend.getCalendarInfo(object: CalendarInfoCallback {
            override fun onSuccess(calendars: ArrayList<Calendar>, events: ArrayList<CalendarEvent>) {

                // Fields, adapter and spinner are changed inside runOnUiThread so views are
                // touched on the main thread whatever thread the callback runs on.
                this@CalendarActivity.activity.runOnUiThread {

                    this@CalendarActivity.toggleRefreshing(false)
                    this@CalendarActivity.calendars = calendars
                    this@CalendarActivity.events = events
                    var items = this@CalendarActivity.rebuildAdapterData()
                    this@CalendarActivity.adapter.update(items)
                }
            }

            // On failure the current rows stay as they are.
            override fun onFailure() {
                this@CalendarActivity.activity.runOnUiThread {
                    this@CalendarActivity.toggleRefreshing(false)
                }
            }
        })
    }

    fun toggleRefreshing(status: Boolean) {
        findViewById<SybevexSwipeToRefresh>(R.id.swipeRefreshLayout).isRefreshing = status
    }

    /**
     * The calendars are copied into an ArrayList so they can go into the intent as a Serializable
     * extra; 4002 is the code onActivityResult checks.
     */
    override fun didSelectEvent(event: CalendarEvent) {
        var intent = Intent(this, CalendarEventActivity::class.java)
        intent.putExtra("KEY_EVENT", event)
        intent.putExtra("KEY_ALL_CALENDARS", ArrayList(this.calendars))
        this.activity.startActivityForResult(intent, 4002)
    }

    private fun onAddEventPressed() {
        var intent = Intent(this, CalendarEventEditActivity::class.java)
        intent.putExtra("KEY_ALL_CALENDARS", ArrayList(this.calendars))
        // The view-type extra asks the editor for create mode; 4003 marks its result.
        intent.putExtra("KEY_VIEW_TYPE", "KEY_VIEW_TYPE_CREATE")
        this.activity.startActivityForResult(intent, 4003)
    }

    /**
     * Only RESULT_OK with a non-null intent reloads, and only events are replaced; an intent
     * without the KEY_EVENTS extra empties the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            (requestCode == 4002 && resultCode == RESULT_OK) -> {
                data?.let{

                    events = (it.getSerializableExtra("KEY_EVENTS") as? ArrayList<*>)?.filterIsInstance<CalendarEvent>() ?: mutableListOf()
                    var items = rebuildAdapterData()
                    this.adapter.update(items)

                }
            }
            (requestCode == 4003 && resultCode == RESULT_OK) -> {
                data?.let {

                    events = (it.getSerializableExtra("KEY_EVENTS") as? ArrayList<*>)?.filterIsInstance<CalendarEvent>() ?: mutableListOf()
                    var items = rebuildAdapterData()
                    this.adapter.update(items)
                }
            }
        }
    }
}
