/*
 * Shows a child's deviation and base schedules in one scrolling list and opens the create/edit
 * screen for any of them. onCreate reads the child, open hours, both schedule lists and several
 * URLs from the launching intent. setDataModel then flattens the schedules into row items that
 * ScheduleListRecyclerAdapter draws. Every adapter callback starts CreateScheduleActivity with the
 * same request code, and onActivityResult replaces both schedule lists and the dates from its
 * reply, then refreshes the adapter. Once any such reply has arrived, going back returns the
 * updated lists to the caller instead of doing a plain back.
 */
package com.sybevex.android.ui.schedule.schedulelist

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.models.schedule.BaseSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ChildSchedule
import com.sybevex.android.network.jsonapi.models.schedule.DeviationSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate
import com.sybevex.android.network.jsonapi.models.schedule.SchoolRegularOpenHours
import com.sybevex.android.ui.schedule.create.CreateScheduleActivity

class ScheduleListActivity : SybevexActivity(), ScheduleListRecyclerAdapterCallback, View.OnClickListener {

    private lateinit var adapter: ScheduleListRecyclerAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Rows in display order. setDataModel swaps in a new list rather than changing this one, so
     * the adapter only sees a rebuild through its constructor or through update.
     */
    private var dataSet = ArrayList<DataItem>()

    private var child: ScheduleChild? = null
    private var openHours: SchoolRegularOpenHours? = null
    private var baseSchedulesURL: String? = null
    private var deviationSchedulesURL: String? = null
    private var childSchedulesURL: String? = null
    private var childDatesURL: String? = null
    private var nextDatesURL: String? = null

    private var baseSchedules: List<BaseSchedule> = listOf()
    private var deviationSchedules: List<DeviationSchedule> = listOf()
    /**
     * Stays null until a create/edit reply sets it; onBackPressed sends an empty list in that
     * case.
     */
    private var dates: List<ScheduleDate>? = null

    /**
     * Set to true by the first successful create/edit reply and never reset, so later replies only
     * overwrite the lists.
     */
    private var hasChanges = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extras at all, every field keeps its default: null objects and URLs, and empty
        // schedule lists. Each list extra is cast to a raw ArrayList and filtered by element type,
        // so a missing or wrongly typed extra gives an empty list and elements of other types are
        // dropped.
        intent.extras?.let {
            openHours = intent.getSerializableExtra(IN_OPEN_HOURS_KEY) as? SchoolRegularOpenHours
            child = intent.getSerializableExtra(IN_CHILD_KEY) as? ScheduleChild
            baseSchedules = (intent.getSerializableExtra(IN_BASE_SCHEDULES_KEY) as? ArrayList<*>)?.filterIsInstance<BaseSchedule>() ?: listOf()
            deviationSchedules = (intent.getSerializableExtra(IN_DEVIATION_SCHEDULES_KEY) as? ArrayList<*>)?.filterIsInstance<DeviationSchedule>() ?: listOf()
            baseSchedulesURL = intent.getSerializableExtra(IN_BASE_SCHEDULES_URL_KEY) as? String
            deviationSchedulesURL = intent.getSerializableExtra(IN_DEVIATION_SCHEDULES_URL_KEY) as? String
            childSchedulesURL = intent.getSerializableExtra(IN_CHILD_SCHEDULES_URL_KEY) as? String
            childDatesURL = intent.getSerializableExtra(IN_CHILD_DATES_URL_KEY) as? String
        }

        setContentView(R.layout.schedule_list)

        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.doneTextView).visibility = View.INVISIBLE
        // The toolbar back button goes through onBackPressed, so it returns the same result as the
        // system back.
        findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title).text = getString(R.string.schedule_list_title)
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.subtitle).text = child?.name

        // Order matters here: the data model must be built before setRVAdapter hands dataSet to
        // the adapter.
        setDataModel()
        setRVAdapter()
        setRVLayoutManager()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> onBackPressed()
        }
    }

    /**
     * The lists are copied into ArrayList so they can be put as Serializable extras. The two
     * schedule lists reuse the keys this screen was launched with, while dates and the next-dates
     * URL have their own keys. Without changes, no result is set here and the default back
     * handling runs.
     */
    override fun onBackPressed() {
        if (hasChanges) {
            val result = Intent()
            result.putExtra(IN_BASE_SCHEDULES_KEY, ArrayList(baseSchedules))
            result.putExtra(IN_DEVIATION_SCHEDULES_KEY, ArrayList(deviationSchedules))
            result.putExtra(IN_DATES_KEY, ArrayList(dates.orEmpty()))
            result.putExtra(IN_DATES_NEXT_URL_KEY, nextDatesURL)
            setResult(RESULT_OK, result)
            finish()
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 3005 is the request code used when starting CreateScheduleActivity
        if (requestCode == 3005) {
            // A cancelled reply, or one with no extras, leaves all state and hasChanges untouched.
            if (resultCode == RESULT_OK && data?.extras != null) {
                hasChanges = true

                // The reply is read under literal keys, not the companion constants. A missing
                // ChildSchedule clears both lists to empty rather than keeping the old ones.
                val childSchedule = data.getSerializableExtra("SCHEDULES") as? ChildSchedule
                dates = (data.getSerializableExtra("DATES") as? ArrayList<*>)?.filterIsInstance<ScheduleDate>()
                nextDatesURL = data.getSerializableExtra("DATES_NEXT_URL") as? String

                baseSchedules = childSchedule?.baseSchedules() ?: listOf()
                deviationSchedules = childSchedule?.deviationSchedules() ?: listOf()

                // Rebuild first and then push the new list, since the adapter still holds the
                // previous one.
                setDataModel()
                adapter.update(dataSet)
            }
        }
    }

    /**
     * Builds seven kinds of rows, in this order: deviation header, deviations, deviation add row,
     * base header, base schedules, base add row, help row. Each schedule group is sorted newest
     * start date first. The five fixed rows are always present, so two deviations and no base
     * schedules give 7 rows: header, 2 items, add, header, add, help.
     */
    private fun setDataModel() {
        val updatedDataModel = ArrayList<DataItem>()

        val exceptionSchedulesSorted = deviationSchedules.sortedByDescending { it.startDate }

        updatedDataModel.add(DataItem.DeviationHeader())
        updatedDataModel.addAll(exceptionSchedulesSorted.map { DataItem.DeviationItem(it) })
        updatedDataModel.add(DataItem.DeviationAdd())

        val regularSchedulesSorted = baseSchedules.sortedByDescending { it.startDate }

        updatedDataModel.add(DataItem.BaseHeader())
        updatedDataModel.addAll(regularSchedulesSorted.map { DataItem.BaseItem(it) })
        updatedDataModel.add(DataItem.BaseAdd())

        updatedDataModel.add(DataItem.Help())

        dataSet = updatedDataModel
    }

    private fun setRVAdapter() {
        adapter = ScheduleListRecyclerAdapter(dataSet, this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun setRVLayoutManager() {
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // Fixed size tells RecyclerView that changes to the content do not resize the view itself,
        // which lets it skip some layout passes.
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
    }

    /**
     * The four selection callbacks build the same intent and differ only in three things:
     * SCHEDULE_TYPE, which URL goes in as EDIT_SCHEDULE_URL, and whether SCHEDULE carries the
     * tapped schedule. All four use request code 3005, so onActivityResult handles every reply the
     * same way.
     */
    override fun didSelectAddBaseSchedule() {
        val intent = Intent(activity, CreateScheduleActivity::class.java)
        intent.putExtra("SCHEDULE_TYPE", CreateScheduleActivity.ScheduleCreationType.NEW_BASE)
        intent.putExtra("CHILD", child)
        intent.putExtra("OPEN_HOURS", openHours)
        intent.putExtra("EDIT_SCHEDULE_URL", baseSchedulesURL)
        intent.putExtra("CHILD_SCHEDULES_URL", childSchedulesURL)
        intent.putExtra("CHILD_DATES_URL", childDatesURL)
        activity.startActivityForResult(intent, 3005)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    /**
     * Deviation variants pass deviationSchedulesURL as the edit URL, and base variants pass
     * baseSchedulesURL.
     */
    override fun didSelectAddDeviationSchedule() {
        val intent = Intent(activity, CreateScheduleActivity::class.java)
        intent.putExtra("SCHEDULE_TYPE", CreateScheduleActivity.ScheduleCreationType.NEW_DEVIATION)
        intent.putExtra("CHILD", child)
        intent.putExtra("OPEN_HOURS", openHours)
        intent.putExtra("EDIT_SCHEDULE_URL", deviationSchedulesURL)
        intent.putExtra("CHILD_SCHEDULES_URL", childSchedulesURL)
        intent.putExtra("CHILD_DATES_URL", childDatesURL)
        activity.startActivityForResult(intent, 3005)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    /**
     * Editing an existing schedule also adds the tapped schedule under the SCHEDULE key.
     */
    override fun didSelectDeviationSchedule(schedule: DeviationSchedule) {
        val intent = Intent(activity, CreateScheduleActivity::class.java)
        intent.putExtra("SCHEDULE_TYPE", CreateScheduleActivity.ScheduleCreationType.EXISTING_DEVIATION)
        intent.putExtra("CHILD", child)
        intent.putExtra("OPEN_HOURS", openHours)
        intent.putExtra("EDIT_SCHEDULE_URL", deviationSchedulesURL)
        intent.putExtra("CHILD_SCHEDULES_URL", childSchedulesURL)
        intent.putExtra("CHILD_DATES_URL", childDatesURL)
        intent.putExtra("SCHEDULE", schedule)
        activity.startActivityForResult(intent, 3005)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    override fun didSelectBaseSchedule(schedule: BaseSchedule) {
        val intent = Intent(activity, CreateScheduleActivity::class.java)
        intent.putExtra("SCHEDULE_TYPE", CreateScheduleActivity.ScheduleCreationType.EXISTING_BASE)
        intent.putExtra("CHILD", child)
        intent.putExtra("OPEN_HOURS", openHours)
        intent.putExtra("EDIT_SCHEDULE_URL", baseSchedulesURL)
        intent.putExtra("CHILD_SCHEDULES_URL", childSchedulesURL)
        intent.putExtra("CHILD_DATES_URL", childDatesURL)
        intent.putExtra("SCHEDULE", schedule)
        activity.startActivityForResult(intent, 3005)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    /**
     * Keys shared with the launching screen. The IN_ keys are read in onCreate, and the schedule
     * list keys plus IN_DATES_KEY and IN_DATES_NEXT_URL_KEY are used for the result. IN_CHILD_KEY
     * carries the whole ScheduleChild object.
     */
    companion object {
        const val IN_BASE_SCHEDULES_KEY: String = "BASE_SCHEDULES"
        const val IN_DEVIATION_SCHEDULES_KEY: String = "DEVIATION_SCHEDULES"
        const val IN_OPEN_HOURS_KEY: String = "OPEN_HOURS"
        const val IN_CHILD_KEY: String = "CHILD_ID"
        const val IN_BASE_SCHEDULES_URL_KEY: String = "BASE_SCHEDULES_URL"
        const val IN_DEVIATION_SCHEDULES_URL_KEY: String = "DEVIATION_SCHEDULES_URL"
        const val IN_CHILD_SCHEDULES_URL_KEY: String = "CHILD_SCHEDULES_URL"
        const val IN_CHILD_DATES_URL_KEY: String = "CHILD_DATES_URL"
        const val IN_DATES_KEY: String = "CHILD_DATES"
        const val IN_DATES_NEXT_URL_KEY: String = "DATES_NEXT_URL"
    }
}
