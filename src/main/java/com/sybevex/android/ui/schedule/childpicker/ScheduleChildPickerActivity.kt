/*
 * Lists the schedule children held in DataStore under one header row, and when one is picked,
 * fetches the data the child schedule screen needs. A pick chains up to three backend requests:
 * first the child's schedule, then the school open hours linked from it, then the child's dates,
 * fetched only when the schedule has base schedules. Every path ends in either handleSuccess,
 * which packs the results into intent extras and starts ScheduleChildScheduleActivity, or
 * handleError, which shows a toast. Both dismiss the busy dialog, which is kept in a field so
 * these later callbacks can reach it.
 */
package com.sybevex.android.ui.schedule.childpicker

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.extra.DataStore
import com.sybevex.android.network.jsonapi.backend.BackendSchedule
import com.sybevex.android.network.jsonapi.backend.CallbackDates
import com.sybevex.android.network.jsonapi.backend.CallbackObject
import com.sybevex.android.network.jsonapi.models.schedule.ChildSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate
import com.sybevex.android.network.jsonapi.models.schedule.SchoolRegularOpenHours
import com.sybevex.android.ui.schedule.childschedule.ScheduleChildScheduleActivity

class ScheduleChildPickerActivity : SybevexActivity(), ScheduleChildPickerRecyclerAdapterCallback, View.OnClickListener {
    /**
     * The adapter holds this same list. The header sits at index 0, followed by one row per child
     * in DataStore order.
     */
    private val dataSet = ArrayList<ScheduleChildPickerDataItem>()
    private lateinit var adapter: ScheduleChildPickerRecyclerAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Stays null until the first selection, which is why the handlers close it with a safe call.
     */
    private var loader : BusyDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Data source
        val children = DataStore.scheduleChildren as ArrayList<ScheduleChild>

        // Data set
        val header = ScheduleChildPickerDataItem(
            type = ScheduleChildPickerDataRowType.HEADER,
            title = R.string.schedule_child_picker_section,
            child = null
        )
        // The header is added first so it takes position 0. For example, three children give the
        // adapter four items: the header, then rows 1 to 3.
        dataSet.add(header)
        // Each child becomes a ROW item with no title, so the adapter routes it to bindChild.
        dataSet.addAll(children.map{ScheduleChildPickerDataItem(
            type = ScheduleChildPickerDataRowType.ROW,
            title = null,
            child = it
        )})


        // The layout must be inflated before any of the findViewById calls below, or they would
        // return null.
        this.setContentView(R.layout.schedule_child_picker)

        // Create the layout manager and the view adapter
        this.linearLayoutManager = LinearLayoutManager(this)
        this.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = this.linearLayoutManager
        // Passing this activity as the callback is what routes ChildHolder taps to didSelectChild.
        this.adapter = ScheduleChildPickerRecyclerAdapter(this.dataSet, this)

        // Adapter
        this.findViewById<RecyclerView>(R.id.recyclerView).adapter = this.adapter

        // This screen has nothing to confirm, so the toolbar's done label is hidden and only the
        // back button and title are used.
        this.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.doneTextView).visibility = View.INVISIBLE
        this.findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.back).setOnClickListener(this)
        this.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title).text = getString(R.string.schedule_child_picker_title)
    }

    override fun onClick(v: View) {
        // Only the back button is registered with this listener; other ids fall through and are
        // ignored.
        when (v.id) {
            R.id.back -> {
                onBackPressed()
            }
        }
    }

    override fun didSelectChild(child: ScheduleChild) {
        // Show loader window
        this.loader = BusyDialogFragment.show(this.supportFragmentManager)

        // Data
        val childDatesURL = child.datesURL()
        // Both child URLs are read up front so the nested callbacks can use them after the
        // schedule response arrives.
        val childScheduleURL = child.schedulesURL()

        // Make request to fetch the child schedule
        val backend = BackendSchedule(this)
        backend.getChildSchedule(childScheduleURL, object : CallbackObject<ChildSchedule> {
            override fun onSuccess(res: ChildSchedule) {
                // Make request to fetch open hours
                val url = res.schoolOpenHoursURL()
                // A schedule without an open hours link is treated as a failure, so the next
                // screen is never opened without open hours.
                if (url != null) {
                    backend.getSchoolOpenHours(url, object: CallbackObject<SchoolRegularOpenHours> {
                        override fun onSuccess(schoolRegularOpenHours: SchoolRegularOpenHours) {
                            // Dates are fetched only when at least one base schedule exists.
                            // Otherwise an empty list and a null next URL go straight to
                            // handleSuccess.
                            if (res.baseSchedules().isNotEmpty()) {
                                // Make request to fetch dates
                                backend.getDates(childDatesURL, object : CallbackDates<ScheduleDate> {
                                    override fun onSuccess(fetchedDates: ArrayList<ScheduleDate>, fetchedNextURL: String?) {
                                        // The next URL from the dates response is passed through
                                        // unchanged as DATES_NEXT_URL.
                                        handleSuccess(schoolRegularOpenHours, fetchedDates, fetchedNextURL, child, res)
                                    }

                                    override fun onFailure() {
                                        handleError()
                                    }
                                })
                            }
                            else {
                                handleSuccess(schoolRegularOpenHours, ArrayList<ScheduleDate>(), null, child, res)
                            }
                        }

                        override fun onFailure() {
                            handleError()
                        }
                    })
                }
                else {
                    // Every failure branch in the chain ends here, so the loader is dismissed
                    // whichever request fails.
                    handleError()
                }
            }

            override fun onFailure() {
                handleError()
            }
        })
    }

    fun handleSuccess(openHours: SchoolRegularOpenHours, dates: ArrayList<ScheduleDate>, nextURL: String?, child: ScheduleChild, schedule: ChildSchedule) {
        // Runs on the UI thread whatever thread the backend callback arrives on, because the
        // dialog and navigation must be touched there.
        runOnUiThread {
            // Close the loading overlay
            loader?.dismissAllowingStateLoss()

            // Move onto child schedule view
            val intent = Intent(this.getActivity(), ScheduleChildScheduleActivity::class.java)
            // These extra keys are what the receiving screen reads. Renaming one here must be
            // matched where it is read.
            intent.putExtra("OPEN_HOURS", openHours)
            intent.putExtra("DATES", dates)
            intent.putExtra("DATES_NEXT_URL", nextURL)
            intent.putExtra("CHILD_ID", child)
            // Schedule lists are copied into ArrayList, a Serializable collection, so they can be
            // stored as intent extras.
            intent.putExtra("BASE_SCHEDULES", schedule.baseSchedules().toCollection(ArrayList()))
            intent.putExtra("DEVIATION_SCHEDULES", schedule.deviationSchedules().toCollection(ArrayList()))
            intent.putExtra("BASE_SCHEDULES_URL", schedule.baseSchedulesURL())
            intent.putExtra("DEVIATION_SCHEDULES_URL", schedule.deviationSchedulesURL())
            intent.putExtra("CHILD_SCHEDULES_URL", child.schedulesURL())
            intent.putExtra("CHILD_DATES_URL", child.datesURL())
            this.getActivity().startActivity(intent)
            // The transition is set right after startActivity so it applies to this navigation.
            this.overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
        }
    }

    fun handleError() {
        // Like handleSuccess, it switches to the UI thread before touching the dialog or showing
        // the toast.
        runOnUiThread {
            // Close the loading overlay
            loader?.dismissAllowingStateLoss()

            val toast = Toast.makeText(this.applicationContext, R.string.error_unknown, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP, 0, 130)
            toast.show()
        }
    }
}
