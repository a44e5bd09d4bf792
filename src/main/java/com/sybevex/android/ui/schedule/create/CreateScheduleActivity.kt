/*
 * Lets a user create, edit or delete a child's base or deviation schedule on one screen. onCreate
 * reads the mode, child, open hours, backend URLs and any existing schedule from the launching
 * intent, then seeds the date range, five weekday presences and deviation weeks. setDataModel
 * turns that state into a flat row list for CreateScheduleRecyclerAdapter. Row taps open picker
 * activities, and their results in onActivityResult update the state, rebuild the rows and show
 * the done button. Saving validates the state, posts it through BackendSchedule with a retry on
 * fixable collisions, and finally re-fetches the child's schedule and dates to return them as the
 * activity result.
 */
package com.sybevex.android.ui.schedule.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.common.DateUtils
import com.sybevex.android.network.jsonapi.backend.BackendSchedule
import com.sybevex.android.network.jsonapi.backend.CallbackDates
import com.sybevex.android.network.jsonapi.backend.CallbackObject
import com.sybevex.android.network.jsonapi.backend.CallbackPost
import com.sybevex.android.network.jsonapi.models.schedule.BaseSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ChildPresence
import com.sybevex.android.network.jsonapi.models.schedule.ChildSchedule
import com.sybevex.android.network.jsonapi.models.schedule.DeviationSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate
import com.sybevex.android.network.jsonapi.models.schedule.SchoolRegularOpenHours
import com.sybevex.android.network.jsonapi.models.schedule.Weekday
import com.sybevex.android.ui.schedule.day.ScheduleDayActivity

import java.io.Serializable

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

/**
 * Receives row events from the adapter through CreateScheduleRecyclerAdapterCallback and toolbar
 * or delete taps through onClick. The fields below are the one editable copy of the schedule, and
 * setDataModel renders them.
 */
class CreateScheduleActivity :
    SybevexActivity(),
    CreateScheduleRecyclerAdapterCallback,
    View.OnClickListener {

    /**
     * IN_ keys are read in onCreate; OUT_ keys are written into the result intent by
     * handleCreateSuccess.
     */
    companion object {
        const val IN_CHILD_KEY = "CHILD"

        const val IN_SCHEDULE_TYPE_KEY = "SCHEDULE_TYPE"

        const val IN_SELECTED_SCHEDULE_KEY = "SCHEDULE"

        const val IN_OPEN_HOURS_KEY = "OPEN_HOURS"

        /**
         * editSchedulesURL is the request target when the mode is new; the other two are fetched
         * after a successful save or delete.
         */
        const val IN_EDIT_SCHEDULE_URL_KEY = "EDIT_SCHEDULE_URL"
        const val IN_CHILD_DATES_URL_KEY = "CHILD_DATES_URL"
        const val IN_CHILD_SCHEDULES_URL_KEY = "CHILD_SCHEDULES_URL"

        /**
         * OUT_NEXT_DATES_URL_KEY may carry null when the dates fetch reports no next URL.
         */
        const val OUT_SCHEDULE_KEY = "SCHEDULES"
        const val OUT_DATES_KEY = "DATES"
        const val OUT_NEXT_DATES_URL_KEY = "DATES_NEXT_URL"
    }

    /**
     * Every value is exactly one of base or deviation and exactly one of new or existing. The
     * value is also forwarded to ScheduleDayActivity and to the date and header rows.
     */
    enum class ScheduleCreationType {
        NEW_BASE,
        NEW_DEVIATION,
        EXISTING_BASE,
        EXISTING_DEVIATION;

        fun isBase() = this.isNewBase() || this.isExistingBase()

        fun isDeviation() = this.isNewDeviation() || this.isExistingDeviation()

        fun isNew() = this.isNewBase() || this.isNewDeviation()

        fun isNewBase() = this == NEW_BASE

        fun isNewDeviation() = this == NEW_DEVIATION

        fun isExistingBase() = this == EXISTING_BASE

        fun isExistingDeviation() = this == EXISTING_DEVIATION
    }

    /**
     * Only used for the toolbar subtitle.
     */
    private var child: ScheduleChild? = null

    /**
     * At most one of the two selected schedules is set, matching type; its selfURL and id address
     * the existing schedule for save and delete.
     */
    private var selectedBaseSchedule: BaseSchedule? = null

    private var selectedDeviationSchedule: DeviationSchedule? = null

    private var editSchedulesURL: String? = null

    private var childDatesURL: String? = null

    private var childSchedulesURL: String? = null

    /**
     * Passed through unchanged to ScheduleDayActivity.
     */
    private var openHours: SchoolRegularOpenHours? = null

    /**
     * Set by any picker result or week entry and never reset, so once shown the done button stays
     * visible.
     */
    private var hasChanges = false

    /**
     * Replaced wholesale by setDataModel, so the adapter only sees the new list after
     * adapter.update.
     */
    private var dataSet: ArrayList<DataItem> = ArrayList()

    private var type: ScheduleCreationType = ScheduleCreationType.NEW_BASE

    /**
     * Starts as today; a start-date result whose DATE extra is not a LocalDate sets it to null,
     * which later fails validation.
     */
    private var dateFrom: LocalDate? = LocalDate.now()

    /**
     * Null means no end date; dateToText then shows the open-ended label.
     */
    private var dateTo: LocalDate? = null

    /**
     * Holds five entries for days 1 to 5, indexed by day - 1, once onCreate has seeded it;
     * setDataModel and onActivityResult rely on that layout.
     */
    private var weekdays: ArrayList<Weekday> = ArrayList()

    /**
     * Deviation week numbers. While non-empty, the date rows show "-" and date validation is
     * skipped; picking a date clears the list, and entering weeks resets the dates.
     */
    private var weeks: ArrayList<Int> = ArrayList()

    /**
     * In dp; converted to pixels for the list's bottom margin when the delete button is shown.
     */
    private var bottomPadding = 60

    private lateinit var adapter: CreateScheduleRecyclerAdapter

    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Busy dialog shown during backend calls; each success and failure path dismisses it, either
     * directly or through showError.
     */
    var loader: BusyDialogFragment? = null

    /**
     * Lazy lookups, so they must not be read before setContentView in onCreate.
     */
    private val toolbar by lazy { findViewById<View>(R.id.toolbar) }
    private val deleteButton by lazy { findViewById<View>(R.id.deleteButton) }
    private val scheduleCreateRecyclerView by lazy { findViewById<RecyclerView>(R.id.scheduleCreateRecyclerView) }

    /**
     * Day numbers whose presence was copied by confirmAutofill. Later autofills overwrite these
     * days again, and editing such a day on its own removes it.
     */
    private var autofillDays = mutableSetOf<Int>()

    /**
     * Order matters: type must be known before the title and delete-button setup, and setDataModel
     * must run before setRVAdapter, which hands dataSet to the adapter. refreshSaveButton starts
     * with the done button hidden because hasChanges is still false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_create)

        // Back button
        toolbar.findViewById<ImageButton>(R.id.back).setOnClickListener(this)

        // Done button
        toolbar.findViewById<TextView>(R.id.doneTextView).setOnClickListener(this)

        // Get in parameters
        val bundle = intent.extras
        bundle?.let {
            // The as? casts turn a missing or wrongly typed extra into null instead of throwing; a
            // null type falls back to NEW_BASE.
            val baseType = intent.getSerializableExtra(IN_SCHEDULE_TYPE_KEY) as? ScheduleCreationType
            type = baseType ?: ScheduleCreationType.NEW_BASE
            child = intent.getSerializableExtra(IN_CHILD_KEY) as? ScheduleChild
            openHours = intent.getSerializableExtra(IN_OPEN_HOURS_KEY) as? SchoolRegularOpenHours
            editSchedulesURL = intent.getSerializableExtra(IN_EDIT_SCHEDULE_URL_KEY) as? String
            childDatesURL = intent.getSerializableExtra(IN_CHILD_DATES_URL_KEY) as? String
            childSchedulesURL = intent.getSerializableExtra(IN_CHILD_SCHEDULES_URL_KEY) as? String
            // New modes start from five empty presences. Existing modes copy dates and weekdays
            // from the passed schedule, and deviations also copy weeks; if that extra is missing,
            // the defaults stay.
            when (type) {
                ScheduleCreationType.NEW_BASE ->
                    weekdays = emptyWeekdays()
                ScheduleCreationType.NEW_DEVIATION ->
                    weekdays = emptyWeekdays()
                ScheduleCreationType.EXISTING_BASE -> {
                    val schedule = intent.getSerializableExtra(IN_SELECTED_SCHEDULE_KEY) as? BaseSchedule
                    selectedBaseSchedule = schedule
                    schedule?.let {
                        // Stored dates use "yyyy-MM-dd". LocalDate.parse throws if the text does
                        // not match; a missing endDate leaves dateTo null, which means open-ended,
                        // and a missing startDate leaves dateFrom as it is.
                        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                        schedule.startDate?.let {
                            dateFrom = LocalDate.parse(it, formatter)
                        }
                        schedule.endDate?.let {
                            dateTo = LocalDate.parse(it, formatter)
                        }
                        weekdays = deviationWeekdays(schedule.weekdays)
                    }
                }
                ScheduleCreationType.EXISTING_DEVIATION -> {
                    val schedule = intent.getSerializableExtra(IN_SELECTED_SCHEDULE_KEY) as? DeviationSchedule
                    selectedDeviationSchedule = schedule
                    schedule?.let {
                        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                        // Unlike the base branch, startDate is parsed without a null check, so it
                        // always replaces the default of today.
                        dateFrom = LocalDate.parse(schedule.startDate, formatter)
                        schedule.endDate?.let {
                            dateTo = LocalDate.parse(it, formatter)
                        }
                        weekdays = deviationWeekdays(schedule.weekdays)
                        // ArrayList(...) copies the list, so later edits to weeks leave the
                        // schedule object alone; null weeks become an empty list.
                        weeks = ArrayList(schedule.weeks ?: emptyList())
                    }
                }
            }
        }

        // Only an existing deviation shows the delete button; both base modes and a new deviation
        // keep it invisible.
        if (type.isBase()) {
            toolbar.findViewById<TextView>(R.id.title).text = getString(R.string.schedule_create_title_base)
            deleteButton.visibility = View.INVISIBLE
        } else if (type.isDeviation()) {
            toolbar.findViewById<TextView>(R.id.title).text = getString(R.string.schedule_create_title_deviation)
            if (type.isNew()) {
                deleteButton.visibility = View.INVISIBLE
            } else {
                // The margin is converted from dp to pixels, for example 60 dp at density 1.5
                // gives 90 px; toInt truncates any fraction.
                val layoutParams = scheduleCreateRecyclerView.layoutParams as ConstraintLayout.LayoutParams
                val scale = resources.displayMetrics.density
                val dpAsPixels = (bottomPadding * scale).toInt()
                layoutParams.bottomMargin = dpAsPixels
                scheduleCreateRecyclerView.layoutParams = layoutParams
                deleteButton.visibility = View.VISIBLE
                deleteButton.setOnClickListener(this)
            }
        }

        // Shows no subtitle text when no child extra was given.
        toolbar.findViewById<TextView>(R.id.subtitle).text = child?.name

        // Done button
        toolbar.findViewById<TextView>(R.id.doneTextView).setOnClickListener(this)

        // Setup lists
        setDataModel()
        // The adapter is built on the list that setDataModel just produced.
        setRVAdapter()
        setRVLayoutManager()
        refreshSaveButton()
    }

    /**
     * Back and done live inside the toolbar; the delete id only reaches here when onCreate
     * registered the listener for an existing deviation.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {
                onBackPressed()
            }
            R.id.doneTextView -> {
                onSavePressed()
            }
            R.id.deleteButton -> {

                // Only the positive button calls confirmDelete; the negative button has no
                // listener and just closes the dialog.
                val builder = AlertDialog.Builder(this, R.style.schedule_dialog)
                builder.setTitle(R.string.schedule_delete_alert_title)
                builder.setMessage(R.string.schedule_delete_alert_body)
                builder.setPositiveButton(R.string.schedule_delete_alert_button) {
                        _, _ ->

                    confirmDelete()
                }
                builder.setNegativeButton(R.string.cancel, null)
                val dialog: AlertDialog = builder.create()
                dialog.show()
                // getButton returns null until the dialog has been shown, so the accent colour is
                // applied after show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(
                        ContextCompat.getColor(getActivity(), R.color.accent)
                    )
            }
        }
    }

    /**
     * Adds the slide-back transition after the default back handling finishes the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    /**
     * Chooses the URL to delete: editSchedulesURL for new modes, otherwise the existing schedule's
     * selfURL. A missing URL returns silently, while a missing refresh URL shows the generic
     * error. On success it reuses handleCreateSuccess to reload the data and close with a result.
     */
    private fun confirmDelete() {

        var url: String? = null
        when {
            type.isNew() -> { url = editSchedulesURL }
            type.isExistingBase() -> {
                if (selectedBaseSchedule == null) return
                url = selectedBaseSchedule!!.selfURL()
            }
            type.isExistingDeviation() -> {
                if (selectedDeviationSchedule == null) return
                url = selectedDeviationSchedule!!.selfURL()
            }
        }
        if (url == null) return

        if (childSchedulesURL == null) {
            showError(R.string.login_general_error)
            return
        }
        val csURL = this.childSchedulesURL!!
        if (childDatesURL == null) {
            showError(R.string.login_general_error)
            return
        }
        val cdURL = this.childDatesURL!!

        this.loader = BusyDialogFragment.show(this.supportFragmentManager)
        // Both callbacks switch to the UI thread with runOnUiThread before touching the dialog or
        // showing toasts.
        BackendSchedule(this).deleteSchedule(url, object : CallbackPost {

            override fun onSuccess() {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    handleCreateSuccess(csURL, cdURL)
                }
            }

            override fun onFailure(errorCode: String?, errorMessage: String?) {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    // The server's message is shown verbatim when present; otherwise the generic
                    // error string is used.
                    if (errorMessage != null) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show()
                    } else {
                        showError(R.string.login_general_error)
                    }
                }
            }
        })
    }

    /**
     * The all-null ChildPresence marks a day as unset: hasUnsetDays and confirmAutofill look for
     * it, and isValidWeekdays rejects it.
     */
    private fun emptyWeekdays(): ArrayList<Weekday> {
        val weekdays = ArrayList<Weekday>()
        for (day in 1..5) {
            weekdays.add(Weekday(ChildPresence(null, null, null), day, null))
        }
        return weekdays
    }

    /**
     * Indexes the given entries by day number and emits exactly days 1 to 5 in order, filling gaps
     * with empty presences. With duplicate days toMap keeps the last one, and days outside 1 to 5
     * are dropped. For example, input days [3, 1] give [input 1, empty 2, input 3, empty 4, empty
     * 5].
     */
    private fun deviationWeekdays(weekdays: List<Weekday>?): ArrayList<Weekday> {
        val weekDays = ArrayList<Weekday>()
        val days = (weekdays ?: java.util.ArrayList<Weekday>())
            .map { it.weekday to it }
            .toMap()
        for (day in 1..5) {
            val weekday = days[day]
            if (weekday != null) {
                weekDays.add(weekday)
            } else {
                weekDays.add(Weekday(ChildPresence(null, null, null), day, null))
            }
        }
        return weekDays
    }

    /**
     * Runs three checks in order and shows the message of the first one that fails. It then
     * resolves the target URL, the schedule id (null for new, so the backend creates) and the
     * resource type string. The local val type shadows the enum field, which is why the enum is
     * read as this.type here.
     */
    private fun onSavePressed() {

        // Show error if dates of weeks are missing
        if (!hasFilledDatesOrWeeks()) {
            showError(R.string.schedule_create_missing_dates)
            return
        }

        // Show error if dates of weeks are invalid
        if (!isValidDatesOrWeeks()) {
            showError(R.string.schedule_create_invalid_dates)
            return
        }

        // Show error for invalid weekdays
        if (!isValidWeekdays()) {
            if (this.type.isBase()) showError(R.string.schedule_create_missing_weekdays)
            else showError(R.string.schedule_create_missing_weekdays_deviation)
            return
        }

        // Create schedule
        var url: String? = null
        when {
            type.isNew() -> { url = editSchedulesURL }
            type.isExistingBase() -> { url = selectedBaseSchedule?.selfURL() }
            type.isExistingDeviation() -> { url = selectedDeviationSchedule?.selfURL() }
        }
        var scheduleId: String? = null
        when {
            type.isExistingBase() -> { scheduleId = selectedBaseSchedule?.id }
            type.isExistingDeviation() -> { scheduleId = selectedDeviationSchedule?.id }
        }
        var type: String? = null
        when {
            this.type.isBase() -> { type = "schedule.base-schedules" }
            this.type.isDeviation() -> { type = "schedule.deviation-schedules" }
        }
        // A missing target URL returns with no message and no loader shown.
        if (url == null) return
        if (childSchedulesURL == null) {
            showError(R.string.login_general_error)
            return
        }
        val csURL = this.childSchedulesURL!!
        if (childDatesURL == null) {
            showError(R.string.login_general_error)
            return
        }
        val cdURL = this.childDatesURL!!
        if (type == null) {
            showError(R.string.login_general_error)
            return
        }
        // The first attempt always sends allowChanges false; only the collision dialogs in
        // createSchedule retry with true.
        createSchedule(type, scheduleId, url, dateFrom, dateTo,
            csURL, cdURL, false) { csurl, cdurl ->
            handleCreateSuccess(csurl, cdurl)
        }
    }

    /**
     * Reads the weeks and weekdays fields at call time, so a retry from a dialog sends the current
     * state. onSuccess calls the callback without dismissing the loader; handleCreateSuccess keeps
     * it up through its fetches and dismisses it at the end.
     */
    internal fun createSchedule(
        type: String,
        scheduleId: String?,
        url: String,
        dateFrom: LocalDate?,
        dateTo: LocalDate?,
        childSchedulesURL: String,
        childDatesURL: String,
        allowChanges: Boolean,
        onSuccessCallback: (String, String) -> Unit
    ) {

        this.loader = BusyDialogFragment.show(this.supportFragmentManager)
        BackendSchedule(this).createSchedule(
            type, scheduleId, allowChanges, url, dateFrom, dateTo, weeks, weekdays,
            object : CallbackPost {

                override fun onSuccess() {
                    onSuccessCallback(childSchedulesURL, childDatesURL)
                }

                override fun onFailure(errorCode: String?, errorMessage: String?) {
                    runOnUiThread {
                        loader?.dismissAllowingStateLoss()

                        // Maps backend error codes as follows. Null gives the generic error. Both
                        // CanFix codes open a dialog whose OK repeats the same request with
                        // allowChanges true, and that retry can show the dialog again.
                        // CollisionCannotFix gives a fixed message. Any other code is shown raw.
                        when (errorCode) {
                            null -> showError(R.string.login_general_error)
                            "CollisionCanFix" -> {

                                val builder = AlertDialog.Builder(this@CreateScheduleActivity, R.style.schedule_dialog)
                                builder.setTitle(R.string.schedule_collision_canfix_title)
                                builder.setMessage(R.string.schedule_collision_canfix_body)
                                builder.setNegativeButton(R.string.schedule_collision_canfix_cancel) {
                                    _, _ -> }
                                builder.setPositiveButton(R.string.schedule_collision_canfix_ok) {
                                    _, _ ->

                                    createSchedule(type, scheduleId, url, dateFrom, dateTo,
                                        childSchedulesURL, childDatesURL, true, onSuccessCallback)
                                }
                                val dialog: AlertDialog = builder.create()
                                dialog.show()
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(
                                        ContextCompat.getColor(getActivity(), R.color.accent)
                                    )
                            }
                            "LockedScheduleCanFix" -> {

                                val builder = AlertDialog.Builder(this@CreateScheduleActivity, R.style.schedule_dialog)
                                // This dialog has an empty title, and its body is the server's
                                // errorMessage instead of a string resource.
                                builder.setTitle("")
                                builder.setMessage(errorMessage)
                                builder.setNegativeButton(R.string.schedule_collision_canfix_cancel) {
                                        _, _ -> }
                                builder.setPositiveButton(R.string.schedule_collision_canfix_ok) {
                                        _, _ ->

                                    createSchedule(type, scheduleId, url, dateFrom, dateTo,
                                        childSchedulesURL, childDatesURL, true, onSuccessCallback)
                                }
                                val dialog: AlertDialog = builder.create()
                                dialog.show()
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(
                                        ContextCompat.getColor(getActivity(), R.color.accent)
                                    )
                            }
                            "CollisionCannotFix" -> {
                                showError(R.string.schedule_collision_cannotfix)
                            }
                            else -> {
                                // Shows the error code text itself, not errorMessage.
                                Toast.makeText(getActivity(), errorCode, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Callable from any thread because it posts to the UI thread. It dismisses the loader if one
     * is up and shows a long toast at the top, offset 130 px down.
     */
    internal fun showError(errorRes: Int) {
        this.runOnUiThread {
            loader?.dismissAllowingStateLoss()
            val toast = Toast.makeText(applicationContext, errorRes, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP, 0, 130)
            toast.show()
        }
    }

    /**
     * Chains two fetches: first the child's schedule, then from its success the dates. Only when
     * both succeed does it build the RESULT_OK intent and finish; either failure shows the generic
     * error and the screen stays open. The `as Serializable` casts throw if the fetched objects
     * are not Serializable.
     */
    internal fun handleCreateSuccess(childSchedulesURL: String, childDatesURL: String) {
        val schedule = BackendSchedule(this)
        schedule.getChildSchedule(childSchedulesURL, object : CallbackObject<ChildSchedule> {

            override fun onSuccess(res: ChildSchedule) {
                schedule.getDates(childDatesURL, object : CallbackDates<ScheduleDate> {

                    override fun onSuccess(fetchedDates: ArrayList<ScheduleDate>, fetchedNextURL: String?) {
                        runOnUiThread {
                            loader?.dismissAllowingStateLoss()
                            val intent = Intent()
                            intent.putExtra(OUT_SCHEDULE_KEY, res as Serializable)
                            intent.putExtra(OUT_DATES_KEY, fetchedDates as Serializable)
                            intent.putExtra(OUT_NEXT_DATES_URL_KEY, fetchedNextURL)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                            overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
                        }
                    }

                    override fun onFailure() {
                        showError(R.string.login_general_error)
                    }
                })
            }

            override fun onFailure() {
                showError(R.string.login_general_error)
            }
        })
    }

    /**
     * A base schedule needs a start date. A deviation needs weeks or a start date, so empty weeks
     * with a null dateFrom give false.
     */
    private fun hasFilledDatesOrWeeks(): Boolean {
        return when {
            type.isBase() -> dateFrom != null
            type.isDeviation() -> !(weeks.size <= 0 && dateFrom == null)
            else -> false
        }
    }

    /**
     * A deviation that uses weeks passes without any date check.
     */
    private fun isValidDatesOrWeeks(): Boolean {
        return when {
            type.isBase() -> isValidDates()
            type.isDeviation() -> if (weeks.size > 0) true else isValidDates()
            else -> false
        }
    }

    /**
     * The end must be strictly after the start, so equal dates are rejected; a null end counts as
     * open-ended and passes.
     */
    private fun isValidDates(): Boolean {
        val dateFrom = this.dateFrom
        val dateTo = this.dateTo
        return when {
            dateFrom == null -> false
            dateTo == null -> true
            dateFrom < dateTo -> true
            else -> false
        }
    }

    /**
     * A day is valid when it is scheduled with both times, or absent; && binds tighter than ||, so
     * absent days need no times. A base schedule needs all five days valid, a deviation at least
     * one.
     */
    private fun isValidWeekdays(): Boolean {
        val validDays = weekdays
            .filter {
                (it.childPresence.type == "scheduled") &&
                        (it.childPresence.startTime != null) && (it.childPresence.endTime != null) ||
                (it.childPresence.type == "absent")
            }
        return when {
            type.isBase() -> weekdays.size == validDays.size
            type.isDeviation() -> validDays.isNotEmpty()
            else -> false
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the toolbar layout stable.
     */
    private fun refreshSaveButton() {
        if (hasChanges) {
            findViewById<TextView>(R.id.doneTextView).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.doneTextView).visibility = View.INVISIBLE
        }
    }

    /**
     * A null date gives false because the year comparison against null fails first.
     */
    private fun isToday(date: LocalDate?): Boolean {
        val today = LocalDate.now()
        return (today.year == date?.year) &&
                (today.month == date.month) &&
                (today.dayOfYear == date.dayOfYear)
    }

    private fun isTomorrow(date: LocalDate?): Boolean {
        val tomorrow = LocalDate.now().plus(1, ChronoUnit.DAYS)
        return (tomorrow.year == date?.year) &&
                (tomorrow.month == date.month) &&
                (tomorrow.dayOfYear == date.dayOfYear)
    }

    // Fill data model
    private fun setDataModel() {
        val dataSet = ArrayList<DataItem>()
        dataSet.add(
            DataItem.Date(DataItemType.DATE_START, if (weeks.isEmpty()) dateFromText() ?: "" else "-", type)
        )
        dataSet.add(
            DataItem.Date(DataItemType.DATE_END, if (weeks.isEmpty()) dateToText() ?: "" else "-", type)
        )
        if (type.isDeviation()) dataSet.add(DataItem.Weeks(weeks))
        dataSet.add(DataItem.WeekHeader(type))
        for (day in 1..5) {
            // Needs weekdays to hold at least five entries ordered by day. emptyWeekdays and
            // deviationWeekdays guarantee this.
            val weekday = weekdays[day - 1]
            dataSet.add(DataItem.Weekday(weekday))
        }
        dataSet.add(DataItem.Footer())
        this.dataSet = dataSet
    }

    /**
     * "d LLL yyyy" gives day, stand-alone short month and year, prefixed with a localized today or
     * tomorrow label when it applies; a null result becomes "" in setDataModel.
     */
    private fun dateFromText(): String? {
        val formatter = DateTimeFormatter.ofPattern("d LLL yyyy")
        var date = DateUtils.dateString(dateFrom, formatter)

        if (isToday(dateFrom)) date = getString(R.string.schedule_create_date_today) + ", " + date
        else if (isTomorrow(dateFrom)) date = getString(R.string.schedule_create_date_tomorrow) + ", " + date

        return date
    }

    /**
     * isToday and isTomorrow return false for a null dateTo, so when dateString yields null the
     * open-ended label is shown.
     */
    private fun dateToText(): String? {
        val formatter = DateTimeFormatter.ofPattern("d LLL yyyy")
        var date = DateUtils.dateString(dateTo, formatter)

        if (isToday(dateTo)) date = getString(R.string.schedule_create_date_today) + ", " + date
        else if (isTomorrow(dateTo)) date = getString(R.string.schedule_create_date_tomorrow) + ", " + date

        else if (date == null) date = getString(R.string.schedule_create_date_to_future)

        return date
    }

    /**
     * The adapter gets the list as it is at this moment; later rebuilds reach it only through
     * adapter.update.
     */
    private fun setRVAdapter() {
        this.adapter = CreateScheduleRecyclerAdapter(dataSet, this)
        scheduleCreateRecyclerView.adapter = adapter
    }

    private fun setRVLayoutManager() {
        this.linearLayoutManager = LinearLayoutManager(this)
        scheduleCreateRecyclerView.layoutManager = linearLayoutManager
        // Tells RecyclerView that adapter content changes do not resize the list view itself.
        scheduleCreateRecyclerView.setHasFixedSize(true)
    }

    // Update weeks
    override fun didEnterWeeks(weeks: List<Int>) {
        didUpdateWeeks(weeks)
    }

    /**
     * Resets the same state as didUpdateWeeks but notifies only the two date rows, leaving the
     * weeks row being typed in untouched and the keyboard open.
     */
    override fun didEnterPartialWeeks(weeks: List<Int>) {
        hasChanges = true
        this.weeks = ArrayList(weeks)
        this.dateFrom = LocalDate.now()
        this.dateTo = null
        refreshSaveButton()
        setDataModel()
        adapter.update(this.dataSet)
        val startIndex = this.dataSet.indexOfFirst { it.type == DataItemType.DATE_START }
        if (startIndex != -1) adapter.notifyItemChanged(startIndex)
        val endIndex = this.dataSet.indexOfFirst { it.type == DataItemType.DATE_END }
        if (endIndex != -1) adapter.notifyItemChanged(endIndex)
    }

    /**
     * Weeks and dates are mutually exclusive: entering weeks resets dateFrom to today and clears
     * dateTo, just as picking a date clears weeks.
     */
    private fun didUpdateWeeks(weeks: List<Int>) {
        hasChanges = true
        this.weeks = ArrayList(weeks)
        this.dateFrom = LocalDate.now()
        this.dateTo = null
        refreshSaveButton()
        setDataModel()
        adapter.update(this.dataSet)
        adapter.notifyDataSetChanged()
        hideKeyboard(this)
    }

    // Update content
    override fun didSelectDatePicker(type: DataItemType) {
        var date = if (type == DataItemType.DATE_START) { dateFrom } else { dateTo }
        if (date == null) date = LocalDate.now()
        val intent = Intent(getActivity(), ScheduleDatePickerActivity::class.java)
        intent.putExtra("DEFAULT_DATE", date as Serializable)
        intent.putExtra("DATE_FROM", dateFrom as Serializable?)
        intent.putExtra("DATE_TO", dateTo as Serializable?)
        intent.putExtra("DATE_PICKER_TYPE", type as Serializable)
        val requestCode = if (type == DataItemType.DATE_START) 3000 else 3001
        getActivity().startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    /**
     * Request code 3002 routes the edited day back to onActivityResult.
     */
    override fun didSelectDayPicker(weekday: Weekday) {
        val intent = Intent(getActivity(), ScheduleDayActivity::class.java)
        intent.putExtra("WEEKDAY", weekday as Serializable)
        intent.putExtra("OPEN_HOURS", openHours as Serializable?)
        intent.putExtra("SCHEDULE_TYPE", type as Serializable)
        getActivity().startActivityForResult(intent, 3002)
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
    }

    /**
     * Only RESULT_OK results with extras are handled, so a cancelled picker leaves the state
     * untouched. Every handled branch sets hasChanges, rebuilds the rows and refreshes the done
     * button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            (requestCode == 3000) && (resultCode == Activity.RESULT_OK) -> {
                if (data == null || data.extras == null) return
                hasChanges = true
                dateFrom = data.getSerializableExtra("DATE") as? LocalDate
                weeks = ArrayList()
                setDataModel()
                adapter.update(dataSet)
                adapter.notifyDataSetChanged()
                refreshSaveButton()
            }
            (requestCode == 3001) && (resultCode == Activity.RESULT_OK) -> {
                if (data == null || data.extras == null) return
                hasChanges = true
                val date = data.getSerializableExtra("DATE") as? LocalDate
                when {
                    date != null -> {
                        dateTo = date
                    }
                    (data.getSerializableExtra("DATE") as? String) == "LATER" -> {
                        dateTo = null
                    }
                }
                weeks = ArrayList()
                setDataModel()
                adapter.update(dataSet)
                adapter.notifyDataSetChanged()
                refreshSaveButton()
            }
            (requestCode == 3002) && (resultCode == Activity.RESULT_OK) -> {
                if (data == null || data.extras == null) return
                hasChanges = true
                val weekday = data.getSerializableExtra("WEEKDAY") as? Weekday
                weekday?.let {
                    // Replaces the entry in place by its day number, which must be 1 to 5 to stay
                    // inside the list.
                    weekdays[weekday.weekday - 1] = weekday
                    setDataModel()
                    adapter.update(dataSet)
                    adapter.notifyDataSetChanged()
                    refreshSaveButton()
                    // Editing the first day offers autofill when some day is unset or was
                    // autofilled before. Editing any other day removes it from autofillDays, so
                    // later autofills no longer overwrite it.
                    if (weekday.weekday - 1 == 0 && hasUnsetDays()) {
                        showAutofillAlert(weekday.weekday)
                    } else {
                        autofillDays.remove(weekday.weekday)
                    }
                }
            }
        }
    }

    /**
     * True when any day has start, end and type all null, or when autofillDays is non-empty, since
     * those days can be refilled.
     */
    private fun hasUnsetDays(): Boolean {
        var result = autofillDays.isNotEmpty()
        for (day in weekdays) {
            if (day.childPresence.startTime == null && day.childPresence.endTime == null && day.childPresence.type == null) {
                result = true
            }
        }
        return result
    }

    /**
     * Confirm copies the first day's presence; cancel only removes the given day number from
     * autofillDays.
     */
    private fun showAutofillAlert(weekday: Int) {
        val builder = AlertDialog.Builder(this, R.style.schedule_dialog)
        builder.setMessage(R.string.schedule_create_autofill_body)
        builder.setPositiveButton(R.string.schedule_create_autofill_confirm) {
            _, _ ->
            confirmAutofill()
        }
        builder.setNegativeButton(R.string.schedule_create_autofill_cancel) {
            _, _ ->
            autofillDays.remove(weekday)
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(
                ContextCompat.getColor(getActivity(), R.color.accent)
            )
    }

    /**
     * Copies the first entry's start, end and type into every day that is all-null or listed in
     * autofillDays, and records those days in the set. For example, if the first day is scheduled,
     * day 3 was edited separately and days 2, 4 and 5 are empty, then days 2, 4 and 5 are filled
     * and day 3 is kept. The fields of the existing ChildPresence objects are assigned in place.
     * hasChanges is already true from the day result that led here, so the done button stays
     * visible.
     */
    private fun confirmAutofill() {
        val startTime = weekdays.first().childPresence.startTime
        val endTime = weekdays.first().childPresence.endTime
        val presenceType = weekdays.first().childPresence.type

        var day = 0
        for (weekday in weekdays) {
            if ((weekday.childPresence.startTime == null && weekday.childPresence.endTime == null && weekday.childPresence.type == null) || autofillDays.contains(weekday.weekday)) {
                autofillDays.add(weekday.weekday)
                weekdays[day].childPresence.startTime = startTime
                weekdays[day].childPresence.endTime = endTime
                weekdays[day].childPresence.type = presenceType
            }
            day++
        }
        setDataModel()
        adapter.update(dataSet)
        adapter.notifyDataSetChanged()
        refreshSaveButton()
    }
}
