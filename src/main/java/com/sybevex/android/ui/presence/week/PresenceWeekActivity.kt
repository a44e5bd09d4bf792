/*
 * Shows a weekly attendance grid with one row per child, one column per weekday, and a final row
 * of daily head counts. The first week comes from the shared DataStore and from intent extras. The
 * prev/next buttons fetch another week by URL through BackendPresence. On success, the fields and
 * DataStore are overwritten, setupData rebuilds the flat DataItem list, and the adapter receives
 * it. A GridLayoutManager lays that list out, with its span lookup reading the same dataSet field.
 */
package com.sybevex.android.ui.presence.week

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.extra.DataStore
import com.sybevex.android.network.jsonapi.backend.BackendPresence
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject
import com.sybevex.android.network.jsonapi.models.presence.Week
import com.sybevex.android.network.jsonapi.models.presence.WeekCountDate
import java.util.Locale
import moe.banana.jsonapi2.ObjectDocument
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.WeekFields

class PresenceWeekActivity : SybevexActivity(), View.OnClickListener {

    /**
     * Read from DataStore instead of the intent, and rewritten there whenever a new week loads, so
     * DataStore always holds the week on screen.
     */
    private var childDates: List<Week.WeekChildDateInfo> = arrayListOf()
    private var countDates: List<WeekCountDate> = arrayListOf()
    private var name: String? = null
    private var week: Int? = null
    private var year: Int? = null
    private var nextURL: String? = null
    private var prevURL: String? = null

    /**
     * Keys for intent extras; each is read with a safe cast, so a missing or wrong-typed extra
     * becomes null or an empty list.
     */
    companion object {
        const val COUNT_DATES = "COUNT_DATES"
        const val NAME = "NAME"
        const val WEEK = "WEEK"
        const val YEAR = "YEAR"
        const val NEXT_URL = "NEXT_URL"
        const val PREV_URL = "PREV_URL"
    }

    private lateinit var adapter: PresenceWeekRecyclerAdapter
    private var loader: BusyDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presence_week)

        // Retrieve extras
        this.childDates = DataStore.weekChildDates

        // filterIsInstance drops any element that is not a WeekCountDate; an absent extra yields
        // an empty list.
        val list = intent.getSerializableExtra(COUNT_DATES) as? ArrayList<*>
        this.countDates = list?.filterIsInstance<WeekCountDate>() ?: arrayListOf()
        this.name = intent.getSerializableExtra(NAME) as? String
        this.week = intent.getSerializableExtra(WEEK) as? Int
        this.year = intent.getSerializableExtra(YEAR) as? Int
        this.nextURL = intent.getSerializableExtra(NEXT_URL) as? String
        this.prevURL = intent.getSerializableExtra(PREV_URL) as? String

        // Set title and subtitle
        findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title).text = getString(R.string.presence_week_title)
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.subtitle).text = this.name

        // Must run after the fields above are set, since it reads week, year, childDates and
        // countDates.
        refreshWeekTitle()

        // Setup data
        this.setupData()
        this.setupLayoutManager()
        this.setupAdapter()

        // Setup prev/next buttons
        findViewById<Button>(R.id.prevWeekButton).setOnClickListener(this)
        findViewById<Button>(R.id.nextWeekButton).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {
                onBackPressed()
            }
            R.id.prevWeekButton -> {
                // A null URL means there is no week in that direction, so the tap does nothing.
                this.prevURL?.let { loadWeek(it) }
            }
            R.id.nextWeekButton -> {
                this.nextURL?.let { loadWeek(it) }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshWeekTitle() {
        val weekFields = WeekFields.of(Locale.getDefault())
        // The current week is numbered with the device locale's week rules. The week number and,
        // when known, the week-based year are compared with the loaded week.
        val currentWeek = LocalDate.now().get(weekFields.weekOfWeekBasedYear())
        val currentYear = LocalDate.now().get(weekFields.weekBasedYear())
        val week = this.week
        val year = this.year
        // A null week always takes the date-range branch, while a null year matches any year.
        if (week != null && week == currentWeek && (year == null || year == currentYear)) {
            findViewById<TextView>(R.id.weekTextView).text = getString(R.string.presence_week_current)
        } else {
            // The range is taken from the first child's dates, or from the counted dates in a week
            // with no children, e.g. "3 Mar - 7 Mar" in an English locale.
            val weekFormatter = DateTimeFormatter.ofPattern("d MMM")
            // When there are no children, the count dates are parsed as ISO dates such as
            // "2024-03-04"; a malformed string throws. The range text takes the list's first and
            // last entries as given, without sorting.
            val days = this.childDates.firstOrNull()?.dates?.map { it.date } ?: this.countDates.map { LocalDate.parse(it.date) }
            findViewById<TextView>(R.id.weekTextView).text =
                if (days.isEmpty()) "" else "${days.first().format(weekFormatter)} - ${days.last().format(weekFormatter)}"
        }
    }

    private fun loadWeek(weekURL: String) {

        // The busy dialog is kept in loader so that every callback path can dismiss it.
        loader = BusyDialogFragment.show(supportFragmentManager)

        BackendPresence(this).getWeek(weekURL, object : JSONAPICallbackObject<Week> {

            override fun onSuccess(res: ObjectDocument<Week>?) {

                // Each callback switches to the UI thread before touching views, the dialog or the
                // fields the grid reads.
                runOnUiThread {

                    loader?.dismissAllowingStateLoss()

                    // A null document only dismisses the dialog and leaves the current week shown.
                    if (res != null) {
                        DataStore.weekChildDates = res.`get`().getChildDates()
                        childDates = DataStore.weekChildDates
                        countDates = res.`get`().getCountDates()

                        name = res.`get`().name
                        week = res.`get`().week
                        year = res.`get`().year
                        nextURL = res.`get`().nextURL()
                        prevURL = res.`get`().prevURL()

                        refreshWeekTitle()

                        // setupData assigns a new list to dataSet. The adapter still holds the old
                        // one, so it must be handed the new list explicitly.
                        setupData()

                        adapter.update(dataSet)
                    }
                }
            }

            // On a client error or failure, the fields keep the previous week, so prev/next still
            // step from the week on screen.
            override fun onClientError(status: Int?, body: String?) {
                runOnUiThread {

                    loader?.dismissAllowingStateLoss()

                    Toast.makeText(
                        activity,
                        R.string.error_unknown,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure() {
                runOnUiThread {

                    loader?.dismissAllowingStateLoss()

                    Toast.makeText(
                        activity,
                        R.string.error_unknown,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })

    }

    /**
     * The grid has 7 columns. Name and caption cells span numOfSpanColumns (2), leaving 5
     * single-span columns, so the header row is 2 + 5 = 7 spans.
     */
    private var numOfColumns: Int = 7
    private var numOfSpanColumns: Int = 2
    private var dataSet: ArrayList<DataItem> =  arrayListOf()

    fun setupData() {

        // Day names -----------------------------------
        val listData = arrayListOf<DataItem>()
        // Add empty space near first child name.
        listData.add(
            DataItem.DataItemChildName("")
        )
        // dayNumber runs 1..5, which maps to MONDAY..FRIDAY, each shown by its short locale name
        // capitalised, e.g. "Mon".
        for (dayNumber in 1..(numOfColumns - numOfSpanColumns)) {
            val dayName = DayOfWeek
                .of(dayNumber)
                .getDisplayName(
                    TextStyle.SHORT,
                    Locale.getDefault()
                )
                .capitalize()
            listData.add(
                DataItem.DataItemDay(dayName)
            )
        }
        // Child name and atttendance rows -----------------------------------
        for (childDatesAllDays in this.childDates) {
            // Child name
            listData.add(
                DataItem.DataItemChildName(childDatesAllDays.name)
            )
            // One cell per date. A child's row fills exactly 7 spans only with five dates;
            // otherwise the following cells shift to other columns.
            for (childDateOneDay in childDatesAllDays.dates) {
                // Attendance
                listData.add(
                    DataItem.DataItemChildPresence(
                        childDateOneDay.presence,
                        childDateOneDay.startTime,
                        childDateOneDay.endTime
                    )
                )
            }
        }
        // Captions-----------------------------------
        listData.add(
            DataItem.DataItemCaption()
        )
        // Counters -----------------------------------
        for (countDate in this.countDates) {
            // Counts follow the 2-span caption, one per counted date, lining up under the weekday
            // columns when there are five.
            listData.add(
                DataItem.DataItemCount(countDate.countPresentChildren.toString())
            )
        }

        this.dataSet = listData
    }

    private fun setupLayoutManager() {
        val layoutManager = GridLayoutManager(this, numOfColumns, RecyclerView.VERTICAL, false)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The literal 2 matches numOfSpanColumns. The lookup reads this.dataSet at call time,
            // so that field must be the same list the adapter displays.
            override fun getSpanSize(position: Int): Int {
                return if (
                    dataSet[position].type == DataItemType.CHILD_NAME ||
                    dataSet[position].type == DataItemType.CAPTION
                ) {
                    2
                } else {
                    1
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        // Declares that the RecyclerView's own size does not change with adapter content.
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
    }

    private fun setupAdapter() {
        adapter = PresenceWeekRecyclerAdapter(
            dataSet
        )
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }
}
