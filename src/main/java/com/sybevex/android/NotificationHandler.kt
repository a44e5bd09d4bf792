/*
 * Turns push links into app screens. Each public handler shows a busy dialog, asks a backend for
 * the data behind the link, and posts the result through runOnUiThread. There it dismisses the
 * dialog and either starts the target activity with the fetched objects as extras or reports the
 * failure. handleChildOverview chains four requests (child, child schedule, school open hours,
 * dates), each started from the previous success callback. All of its failures end in handleError,
 * and its success ends in handleChildOverviewSuccess.
 */
package com.sybevex.android

import android.content.Intent
import android.view.Gravity
import android.widget.Toast
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.network.jsonapi.backend.BackendCalendar
import com.sybevex.android.network.jsonapi.backend.BackendSchedule
import com.sybevex.android.network.jsonapi.backend.CalendarEventPushCallback
import com.sybevex.android.network.jsonapi.backend.CallbackChild
import com.sybevex.android.network.jsonapi.backend.CallbackDate
import com.sybevex.android.network.jsonapi.backend.CallbackDates
import com.sybevex.android.network.jsonapi.backend.CallbackObject
import com.sybevex.android.network.jsonapi.models.calendar.Calendar
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent
import com.sybevex.android.network.jsonapi.models.schedule.ChildSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate
import com.sybevex.android.network.jsonapi.models.schedule.SchoolRegularOpenHours
import com.sybevex.android.ui.calendar.event.view.CalendarEventActivity
import com.sybevex.android.ui.schedule.childschedule.ScheduleChildScheduleActivity
import com.sybevex.android.ui.schedule.date.ScheduleDateActivity

/**
 * Holds no state of its own; every call creates its own dialog and backend instance, so concurrent
 * calls do not interfere through this object.
 */
object NotificationHandler {

    /**
     * JvmStatic exposes these handlers as static methods to Java callers. This one loads the event
     * and all calendars in one request and passes both to CalendarEventActivity under KEY_EVENT
     * and KEY_ALL_CALENDARS.
     */
    @JvmStatic
    fun handleCalendarEvent(activity: SybevexActivity, link: String) {
        // The dialog is shown before the request starts, and both callback paths below dismiss it.
        val loader =
            BusyDialogFragment.show(activity.supportFragmentManager)
        val backend = BackendCalendar(activity)
        backend.getEventFromPush(link, object : CalendarEventPushCallback {
            override fun onSuccess(calendars: ArrayList<Calendar>, event: CalendarEvent) {
                activity.runOnUiThread {
                    // dismissAllowingStateLoss avoids an exception if the activity has already
                    // saved its state by the time the response arrives.
                    loader.dismissAllowingStateLoss()
                    val intent = Intent(activity, CalendarEventActivity::class.java)
                    intent.putExtra("KEY_EVENT", event)
                    intent.putExtra("KEY_ALL_CALENDARS", calendars)
                    activity.startActivity(intent)
                }
            }

            override fun onFailure() {
                activity.runOnUiThread {
                    loader.dismissAllowingStateLoss()
                    // This failure toast keeps the default position, unlike the one in
                    // handleError.
                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Opens a child's schedule overview. The order is fixed because the schedules URL and dates
     * URL come from the child, and the open-hours URL comes from the schedule.
     */
    @JvmStatic
    fun handleChildOverview(activity: SybevexActivity, link: String) {
        val loader =
            BusyDialogFragment.show(activity.supportFragmentManager)
        val backend = BackendSchedule(activity)

        backend.getChild(link, object: CallbackChild {
            override fun onSuccess(child: ScheduleChild) {
                // Use the child's URLs to load the other data
                val datesURL = child.datesURL()
                val schedulesURL = child.schedulesURL()

                backend.getChildSchedule(schedulesURL, object: CallbackObject<ChildSchedule> {
                    override fun onSuccess(res: ChildSchedule) {
                        val openHoursURL = res.schoolOpenHoursURL()
                        // Without an open-hours URL the chain stops here with the error toast, and
                        // no further request is made.
                        if (openHoursURL == null) {
                            handleError(activity, loader)
                            return
                        }

                        backend.getSchoolOpenHours(openHoursURL, object : CallbackObject<SchoolRegularOpenHours> {
                            override fun onSuccess(openHours: SchoolRegularOpenHours) {

                                // Skip loading dates if there are no base schedules
                                if (res.baseSchedules().isEmpty()) {
                                    handleChildOverviewSuccess(activity, loader, openHours, ArrayList(), null, child, res)
                                    return
                                }

                                backend.getDates(datesURL, object: CallbackDates<ScheduleDate>{
                                    override fun onSuccess(dates: ArrayList<ScheduleDate>, nextURL: String?){
                                        // nextURL is forwarded unchanged as DATES_NEXT_URL.
                                        handleChildOverviewSuccess(activity, loader, openHours, dates, nextURL, child, res)
                                    }
                                    override fun onFailure() {
                                        handleError(activity, loader)
                                    }
                                })

                            }

                            override fun onFailure() {
                                handleError(activity, loader)
                            }
                        })
                    }

                    override fun onFailure() {
                        handleError(activity, loader)
                    }
                })
            }

            override fun onFailure() {
                handleError(activity, loader)
            }
        })
    }

    /**
     * Shared failure endpoint for the child overview chain: dismisses the dialog and shows the
     * unknown-error toast near the top, offset 130 pixels down.
     */
    fun handleError(theActivity: SybevexActivity, loader: BusyDialogFragment) {
        theActivity.runOnUiThread {
            loader.dismissAllowingStateLoss()

            val toast = Toast.makeText(theActivity, R.string.error_unknown, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP, 0, 130)
            toast.show()
        }
    }

    /**
     * Shared success endpoint: packs everything loaded along the chain into the intent for
     * ScheduleChildScheduleActivity. It also passes the child's and schedule's URLs so that screen
     * has them without repeating the chain.
     */
    fun handleChildOverviewSuccess(theActivity: SybevexActivity, loader: BusyDialogFragment, openHours: SchoolRegularOpenHours, dates: ArrayList<ScheduleDate>, nextURL: String?, child: ScheduleChild, schedule: ChildSchedule) {
        theActivity.runOnUiThread {
            loader.dismissAllowingStateLoss()
            val intent = Intent(theActivity, ScheduleChildScheduleActivity::class.java)
            intent.putExtra("OPEN_HOURS", openHours)
            intent.putExtra("DATES", dates)
            intent.putExtra("DATES_NEXT_URL", nextURL)
            intent.putExtra("CHILD_ID", child)
            // Both schedule lists are wrapped in new ArrayLists, so the extra is an ArrayList
            // whatever list type the accessor returns.
            intent.putExtra("BASE_SCHEDULES", ArrayList(schedule.baseSchedules()))
            intent.putExtra("DEVIATION_SCHEDULES", ArrayList(schedule.deviationSchedules()))
            intent.putExtra("BASE_SCHEDULES_URL", schedule.baseSchedulesURL())
            intent.putExtra("DEVIATION_SCHEDULES_URL", schedule.deviationSchedulesURL())
            intent.putExtra("CHILD_SCHEDULES_URL", child.schedulesURL())
            intent.putExtra("CHILD_DATES_URL", child.datesURL())
            theActivity.startActivity(intent)
            // Runs right after startActivity so the new screen slides in from the right.
            theActivity.overridePendingTransition(
                R.anim.enter_right,
                R.anim.exit_left
            )
        }
    }

    @JvmStatic
    fun handleChildDate(activity: SybevexActivity, link: String) {
        val loader =
            BusyDialogFragment.show(activity.supportFragmentManager)
        val backend = BackendSchedule(activity)

        backend.getDate("https://backend.example$link", object: CallbackDate<ScheduleDate> {
            override fun onSuccess(date: ScheduleDate, messagesURL: String?){
                activity.runOnUiThread {
                    loader.dismissAllowingStateLoss()

                    val intent = Intent(activity, ScheduleDateActivity::class.java)
                    intent.putExtra("DATE", date)
                    intent.putExtra("MESSAGES_URL", messagesURL)
                    // Started for a result, so the calling activity receives it under request code
                    // 3007.
                    activity.startActivityForResult(intent, 3007)
                    activity.overridePendingTransition(
                        R.anim.enter_right,
                        R.anim.exit_left
                    )
                }
            }
            // On failure only the dialog is dismissed; no toast is shown, unlike the other
            // handlers.
            override fun onFailure() {
                activity.runOnUiThread {
                    loader.dismissAllowingStateLoss()
                }
            }
        })
    }
}
