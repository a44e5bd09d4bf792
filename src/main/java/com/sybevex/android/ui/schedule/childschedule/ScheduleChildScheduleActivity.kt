/*
 * Shows one child's schedule as a list of dates, grouped by week-based year and then by week, with
 * a header per week and an edit row at the top. The dates come in through the intent, and more
 * pages are fetched as the list scrolls, as long as datesNextURL is set. Taps on rows open three
 * other screens: create (request 3005), schedule list (3006) and a single date (3007). A
 * successful result from any of them replaces the stored dates and schedules, rebuilds dataSet
 * through setDataModel, hands it to the adapter and re-runs refreshView. refreshView chooses
 * between an empty layout and a details layout, each with its own toolbar, depending on whether
 * any dates are loaded.
 */
package com.sybevex.android.ui.schedule.childschedule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.network.jsonapi.backend.BackendSchedule
import com.sybevex.android.network.jsonapi.backend.CallbackDate
import com.sybevex.android.network.jsonapi.backend.CallbackDates
import com.sybevex.android.network.jsonapi.models.schedule.BaseSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ChildSchedule
import com.sybevex.android.network.jsonapi.models.schedule.DeviationSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate
import com.sybevex.android.network.jsonapi.models.schedule.SchoolRegularOpenHours
import com.sybevex.android.ui.schedule.create.CreateScheduleActivity
import com.sybevex.android.ui.schedule.date.ScheduleDateActivity
import com.sybevex.android.ui.schedule.schedulelist.ScheduleListActivity

import unnamed.PaginationScrollListener

/**
 * Acts as the adapter's callback for row taps (info, date, edit) and as the click listener for the
 * toolbar back button and the create button.
 */
class ScheduleChildScheduleActivity: SybevexActivity(), ScheduleChildScheduleRecyclerAdapterCallback, View.OnClickListener {

    /**
     * Names of the extras read in onCreate; the extra under IN_CHILD_KEY holds a whole
     * ScheduleChild object, as the cast in onCreate shows.
     */
    companion object {
        const val IN_OPEN_HOURS_KEY = "OPEN_HOURS"
        const val IN_DATES_KEY = "DATES"
        const val IN_DATES_NEXT_URL_KEY = "DATES_NEXT_URL"
        const val IN_CHILD_KEY = "CHILD_ID"
        const val IN_BASE_SCHEDULES_KEY = "BASE_SCHEDULES"
        const val IN_DEVIATION_SCHEDULES_KEY = "DEVIATION_SCHEDULES"
        const val IN_BASE_SCHEDULES_URL_KEY = "BASE_SCHEDULES_URL"
        const val IN_DEVIATION_SCHEDULES_URL_KEY = "DEVIATION_SCHEDULES_URL"
        const val IN_CHILD_SCHEDULES_URL_KEY = "CHILD_SCHEDULES_URL"
        const val IN_CHILD_DATES_URL_KEY = "CHILD_DATES_URL"
    }

    private var child: ScheduleChild? = null
    private var openHours: SchoolRegularOpenHours? = null
    /**
     * All loaded pages joined in arrival order; whether this is empty decides which layout
     * refreshView shows.
     */
    internal var dates: List<ScheduleDate> = ArrayList<ScheduleDate>()
    /**
     * URL of the next page of dates; null means no more pages, and getMoreItems then does nothing.
     */
    internal var datesNextURL: String? = null
    private var baseSchedules: List<BaseSchedule> = ArrayList<BaseSchedule>()
    private var deviationSchedules: List<DeviationSchedule> = ArrayList<DeviationSchedule>()

    /**
     * Busy dialog shown while a single date is fetched in didSelectDate, and dismissed in both of
     * its callbacks.
     */
    internal var loader: BusyDialogFragment? = null

    private var baseSchedulesURL: String? = null
    private var deviationSchedulesURL: String? = null
    private var childSchedulesURL: String? = null
    internal var childDatesURL: String? = null

    /**
     * setDataModel assigns a new list here rather than filling the old one, so the adapter only
     * sees new rows when that list is passed to adapter.update.
     */
    internal var dataSet: ArrayList<DataItem> = ArrayList<DataItem>()
    internal lateinit var adapter: ScheduleChildScheduleRecyclerAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Read by the scroll listener; getMoreItems sets it while a page request is running and clears
     * it on success or failure.
     */
    var isLoading: Boolean = false
    var isLastPage: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val extras = intent
        if (extras.extras != null) {
            // Each list extra goes through filterIsInstance, so a missing extra gives an empty
            // list and elements of the wrong type are dropped.
            openHours = extras.getSerializableExtra(IN_OPEN_HOURS_KEY) as? SchoolRegularOpenHours
            dates = (getIntent().getSerializableExtra(IN_DATES_KEY) as? ArrayList<*>)?.filterIsInstance<ScheduleDate>() ?: ArrayList<ScheduleDate>()
            datesNextURL = getIntent().getSerializableExtra(IN_DATES_NEXT_URL_KEY) as? String
            child = getIntent().getSerializableExtra(IN_CHILD_KEY) as? ScheduleChild
            baseSchedules = (getIntent().getSerializableExtra(IN_BASE_SCHEDULES_KEY) as? ArrayList<*>)?.filterIsInstance<BaseSchedule>() ?: ArrayList<BaseSchedule>()
            deviationSchedules = (getIntent().getSerializableExtra(IN_DEVIATION_SCHEDULES_KEY) as? ArrayList<*>)?.filterIsInstance<DeviationSchedule>() ?: ArrayList<DeviationSchedule>()
            baseSchedulesURL = getIntent().getSerializableExtra(IN_BASE_SCHEDULES_URL_KEY) as? String
            deviationSchedulesURL = getIntent().getSerializableExtra(IN_DEVIATION_SCHEDULES_URL_KEY) as? String
            childSchedulesURL = getIntent().getSerializableExtra(IN_CHILD_SCHEDULES_URL_KEY) as? String
            childDatesURL = getIntent().getSerializableExtra(IN_CHILD_DATES_URL_KEY) as? String
        }

        setContentView(R.layout.schedule_child_schedule)

        // refreshView must run before setRVAdapter: with dates present it calls setDataModel, so
        // the adapter is built with the grouped rows instead of an empty list.
        this.refreshView()
        this.setRVAdapter()
        this.setRVLayoutManager()
        // This must follow setRVLayoutManager, because the listener is built from the lateinit
        // linearLayoutManager and would throw if that were not yet set.
        this.setRVScrollListener()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.createScheduleButton -> {
                // Asks for confirmation first; only the positive button starts creation of a new
                // base schedule.
                val builder = AlertDialog.Builder(this, R.style.schedule_dialog)
                builder.setTitle(R.string.schedule_create_alert_title)
                builder.setMessage(R.string.schedule_create_alert_body)
                builder.setPositiveButton(R.string.schedule_create_alert_button) { _, _ ->
                    val intent = Intent(getActivity(), CreateScheduleActivity::class.java)
                    intent.putExtra(
                        "SCHEDULE_TYPE",
                        CreateScheduleActivity.ScheduleCreationType.NEW_BASE
                    )
                    intent.putExtra("CHILD", child)
                    intent.putExtra("OPEN_HOURS", openHours)
                    // The base schedules URL is passed under the key EDIT_SCHEDULE_URL.
                    intent.putExtra("EDIT_SCHEDULE_URL", baseSchedulesURL)
                    intent.putExtra("CHILD_SCHEDULES_URL", childSchedulesURL)
                    intent.putExtra("CHILD_DATES_URL", childDatesURL)
                    // Request code 3005 routes the result to the ChildSchedule branch of
                    // onActivityResult.
                    getActivity().startActivityForResult(
                        intent,
                        3005
                    )
                    overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
                }
                val dialog = builder.create()
                dialog.show()
                // The dialog's buttons exist only once it has been shown, so the accent colour is
                // set after show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(getActivity(), R.color.accent))
            }
            R.id.back -> this.onBackPressed()
        }
    }

    override fun didSelectInfo(date: DateInfo) {
        // Rows whose opening-hours message is null do nothing; otherwise the message is shown in a
        // dialog whose OK button only closes it.
        val info = date.apiDate.schoolOpenHours?.message ?: return

        val builder = AlertDialog.Builder(this, R.style.schedule_dialog)
        builder.setTitle(null)
        builder.setMessage(info)
        builder.setPositiveButton(R.string.schedule_child_schedule_closed_ok) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(getActivity(), R.color.accent))
    }

    override fun didSelectDate(date: DateInfo) {

        // Without a self URL the date cannot be fetched, so the tap is ignored and no loader is
        // shown.
        val selfURL = date.apiDate.selfURL() ?: return
        val fragmentManager = supportFragmentManager

        loader = BusyDialogFragment.show(fragmentManager)

        val backendSchedule = BackendSchedule(this)

        backendSchedule.getDate(selfURL, object: CallbackDate<ScheduleDate> {
            override fun onSuccess(fetchedDate: ScheduleDate, fetchedMessagesURL: String?) {

                // The backend callback may not run on the main thread, so the dismissal and the
                // navigation are posted to the UI thread.
                runOnUiThread {
                    this@ScheduleChildScheduleActivity.loader?.dismissAllowingStateLoss()

                    val intent = Intent(getActivity(), ScheduleDateActivity::class.java)
                    intent.putExtra("DATE", fetchedDate)
                    intent.putExtra("DATES_URL", childDatesURL)
                    intent.putExtra("MESSAGES_URL", fetchedMessagesURL)
                    getActivity().startActivityForResult(
                        intent,
                        3007
                    )
                    this@ScheduleChildScheduleActivity.overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
                }
            }

            // On failure only the loader is dismissed; the user stays on this list and can tap
            // again.
            override fun onFailure() {
                runOnUiThread {
                    this@ScheduleChildScheduleActivity.loader?.dismissAllowingStateLoss()
                }
            }
        })
    }

    override fun didSelectEditSchedule() {
        val intent = Intent(getActivity(), ScheduleListActivity::class.java)
        intent.putExtra("OPEN_HOURS", openHours)
        // Copies are made into ArrayList so the lists can be put into the intent as serializable
        // extras.
        intent.putExtra("BASE_SCHEDULES", ArrayList(baseSchedules))
        intent.putExtra("DEVIATION_SCHEDULES", ArrayList(deviationSchedules))
        intent.putExtra("BASE_SCHEDULES_URL", baseSchedulesURL)
        intent.putExtra("DEVIATION_SCHEDULES_URL", deviationSchedulesURL)
        intent.putExtra("CHILD_ID", child)
        intent.putExtra("CHILD_SCHEDULES_URL", childSchedulesURL)
        intent.putExtra("CHILD_DATES_URL", childDatesURL)
        intent.putExtra("CHILD_DATES", ArrayList(dates))
        // Request 3006's result replaces the base schedules, the deviation schedules and the
        // dates.
        getActivity().startActivityForResult(
            intent,
            3006
        )
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this@ScheduleChildScheduleActivity.overridePendingTransition(
            R.anim.enter_left,
            R.anim.exit_right
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Each branch needs RESULT_OK and non-null extras; a missing list extra resets that list
        // to empty, and a missing DATES_NEXT_URL stops further paging.
        if (requestCode == 3006 &&
            resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
            this.baseSchedules = (data.getSerializableExtra("BASE_SCHEDULES") as? ArrayList<*>)?.filterIsInstance<BaseSchedule>() ?: ArrayList<BaseSchedule>()
            this.deviationSchedules = (data.getSerializableExtra("DEVIATION_SCHEDULES") as? ArrayList<*>)?.filterIsInstance<DeviationSchedule>() ?: ArrayList<DeviationSchedule>()
            this.dates = (data.getSerializableExtra("CHILD_DATES") as? ArrayList<*>)?.filterIsInstance<ScheduleDate>() ?: ArrayList<ScheduleDate>()
            this.datesNextURL = data.getSerializableExtra("DATES_NEXT_URL") as? String
            this.setDataModel()
            this.adapter.update(this.dataSet)
            this.refreshView()
        }
        else if (requestCode == 3005 &&
            resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
            // The create screen returns one ChildSchedule, which this branch splits into base and
            // deviation lists; if it is absent, both lists become empty.
            val schedules = data.getSerializableExtra("SCHEDULES") as? ChildSchedule
            this.baseSchedules = schedules?.baseSchedules() ?: ArrayList<BaseSchedule>()
            this.deviationSchedules = schedules?.deviationSchedules() ?: ArrayList<DeviationSchedule>()
            this.dates = (data.getSerializableExtra("DATES") as? ArrayList<*>)?.filterIsInstance<ScheduleDate>() ?: ArrayList<ScheduleDate>()
            this.datesNextURL = data.getSerializableExtra("DATES_NEXT_URL") as? String
            this.setDataModel()
            this.adapter.update(this.dataSet)
            this.refreshView()
        }
        else if (requestCode == 3007 &&
            resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
            // The date screen returns only dates, so the schedule lists are left as they were.
            this.dates = (data.getSerializableExtra("DATES") as? ArrayList<*>)?.filterIsInstance<ScheduleDate>() ?: ArrayList<ScheduleDate>()
            this.datesNextURL = data.getSerializableExtra("DATES_NEXT_URL") as? String
            this.setDataModel()
            this.adapter.update(this.dataSet)
            this.refreshView()
        }
    }

    private fun refreshView() {
        // One loaded date is enough to switch to the details layout.
        val day1Available = dates.isNotEmpty()

        if (day1Available) {
            val emptyScreen = findViewById<ConstraintLayout>(R.id.constraint_layout_empty)
            emptyScreen.visibility = View.INVISIBLE

            val dataView = findViewById<ConstraintLayout>(R.id.constraint_layout_details)
            dataView.visibility = View.VISIBLE

            val toolbar = findViewById<View>(R.id.toolbar_details)

            toolbar.findViewById<TextView>(R.id.doneTextView).visibility = View.INVISIBLE

            toolbar.findViewById<ImageButton>(R.id.back).setOnClickListener(this)

            toolbar.findViewById<TextView>(R.id.title).text = child?.name

            // Only this branch rebuilds dataSet; in the empty branch the previous rows are left in
            // place.
            this.setDataModel()
        }
        else {
            // The empty layout has its own toolbar with a subtitle, and only this layout wires up
            // the create button.
            val emptyScreen = findViewById<ConstraintLayout>(R.id.constraint_layout_empty)
            emptyScreen.visibility = View.VISIBLE

            val dataView = findViewById<ConstraintLayout>(R.id.constraint_layout_details)
            dataView.visibility = View.INVISIBLE

            val toolbar = findViewById<View>(R.id.toolbar_empty)

            toolbar.findViewById<TextView>(R.id.doneTextView).visibility = View.INVISIBLE

            toolbar.findViewById<ImageButton>(R.id.back).setOnClickListener(this)

            toolbar.findViewById<TextView>(R.id.title).text = getString(R.string.schedule_child_schedule_title)
            toolbar.findViewById<TextView>(R.id.subtitle).text = child?.name

            findViewById<Button>(R.id.createScheduleButton).setOnClickListener(this)
        }
    }


    private fun setRVLayoutManager() {
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // Tells the RecyclerView that its own size does not depend on adapter contents, so data
        // changes skip a re-measure of the view itself.
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
    }

    private fun setRVScrollListener() {
        // The listener reads isLastPage and isLoading through getters, so it always sees the
        // activity's current flags.
        findViewById<RecyclerView>(R.id.recyclerView)?.addOnScrollListener(object: PaginationScrollListener(linearLayoutManager) {
            override val isLastPage: Boolean
                get() = this@ScheduleChildScheduleActivity.isLastPage

            override val isLoading: Boolean
                get() = this@ScheduleChildScheduleActivity.isLoading

            override fun loadMoreItems() {
                this@ScheduleChildScheduleActivity.getMoreItems()
            }
        })
    }

    fun getMoreItems() {
        if (this.datesNextURL == null) return
        // Setting isLoading before the request keeps further scrolls from starting a second
        // request for the same page.
        this.isLoading = true
        this.adapter.addLoadingView()

        this.datesNextURL?.let { url ->
            BackendSchedule(this).getDates(url, object : CallbackDates<ScheduleDate> {

                override fun onSuccess(fetchedDates: ArrayList<ScheduleDate>, fetchedNextURL: String?) {
                    runOnUiThread {
                        this@ScheduleChildScheduleActivity.isLoading = false
                        this@ScheduleChildScheduleActivity.adapter.removeLoadingView()
                        // Fetched dates are added after those already loaded, and the whole model
                        // is rebuilt from the combined list.
                        this@ScheduleChildScheduleActivity.dates = this@ScheduleChildScheduleActivity.dates + fetchedDates
                        // A null next URL here ends paging, because getMoreItems returns early
                        // from then on.
                        this@ScheduleChildScheduleActivity.datesNextURL = fetchedNextURL
                        this@ScheduleChildScheduleActivity.setDataModel()
                        this@ScheduleChildScheduleActivity.adapter.update(this@ScheduleChildScheduleActivity.dataSet)
                    }
                }

                // datesNextURL is left unchanged on failure, so a later scroll retries the same
                // page.
                override fun onFailure() {
                    runOnUiThread {
                        this@ScheduleChildScheduleActivity.isLoading = false
                        this@ScheduleChildScheduleActivity.adapter.removeLoadingView()
                    }
                }
            })
        }
    }

    private fun setRVAdapter() {
        // The adapter receives the dataSet list that exists at this moment; later rebuilds reach
        // it through adapter.update.
        adapter = ScheduleChildScheduleRecyclerAdapter(this.dataSet, this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
    }

    internal fun setDataModel() {
        val dataItems = ArrayList<DataItem>()
        val years = ArrayList<YearInfo>()

        var dateInfos = ArrayList<DateInfo>()

        // Dates without a date value are skipped entirely and produce no row.
        for (date in this.dates) {
            if (date.date != null) {
                dateInfos.add(DateInfo(date))
            }
        }

        // Despite its name, this map is keyed by yearForWeekOfYear(); dates for which that returns
        // null are left out.
        val months = mutableMapOf<Int, ArrayList<DateInfo>>()
        for (info in dateInfos) {
            info.yearForWeekOfYear()?.let { month ->
                if (months[month] == null) {
                    months[month] = ArrayList<DateInfo>()
                }
                months[month]?.add(info)
            }
        }

        // Keys are sorted ascending, so the groups come out in year order whatever order the dates
        // arrived in.
        for (month in months.keys.sorted()) {

            // Inside one year, dates are grouped by weekOfWeekBasedYear(); a date with a null week
            // still goes into YearInfo's date list but gets no row.
            months[month]?.let { weekDateList ->
                val weeks = mutableMapOf<Int, ArrayList<DateInfo>>()
                for (date in weekDateList) {
                    date.weekOfWeekBasedYear()?.let { week ->
                        if (weeks[week] == null) {
                            weeks[week] = ArrayList<DateInfo>()
                        }
                        weeks[week]?.add(date)
                    }
                }

                val weekInfos = ArrayList<WeekInfo>()
                // Weeks are ordered by number, and the dates inside a week are ordered by
                // DateInfo.comparator. For example, keys (2024 wk 3), (2024 wk 1) and (2025 wk 1)
                // give the order 2024 wk 1, 2024 wk 3, 2025 wk 1.
                for (week in weeks.keys.sorted()) {
                    weeks[week]?.let { dateList ->
                        weekInfos.add(
                            WeekInfo(
                                week,
                                ArrayList(dateList.sortedWith(DateInfo.comparator))
                            )
                        )
                    }
                }
                years.add(
                    YearInfo(
                        weekInfos,
                        weekDateList
                    )
                )
            }
        }

        // The edit row always comes first, even when no dates produce rows.
        dataItems.add(DataItem.DataItemEdit())

        for (year in years) {
            for (week in year.weeks) {
                // Indexing [0] is safe because a week's list is created only when its first date
                // is added, so it is never empty.
                val title = week.dates[0].monthName()
                val headerWeek = week.week

                // If the first date has no month name, the header is left out, but that week's
                // rows are still added.
                if (title != null) {
                    dataItems.add(DataItem.DataItemHeader(title, headerWeek))
                }

                dataItems.addAll(week.dates.map { DataItem.DataItemRow(it) })
            }
        }

        // Rows are, in order: the edit item, then for each week a header (if any) followed by that
        // week's sorted date rows.
        this.dataSet = dataItems
    }
}
