/*
 * Shows one day's presence list of children in a four-column grid, either for one department or
 * for all departments at once. The department list is read from DataStore at start. Choosing an
 * option in the picker row rebuilds the rows in dataSet, pushes them to the adapter, and reloads
 * from the backend. A successful reload writes back to DataStore.departments, then rebuilds the
 * options, the rows and the adapter. dataSet is shared by setupData, the grid's span lookup and
 * the adapter, so it must be built before the adapter is installed. Tapping a child or the week
 * label fetches details and opens a further screen under request code 3009; an OK result carrying
 * a child triggers a reload.
 */
package com.sybevex.android.ui.presence.day

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.extra.DataStore
import com.sybevex.android.extra.view.SybevexSwipeToRefresh
import com.sybevex.android.network.jsonapi.backend.BackendPresence
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject
import com.sybevex.android.network.jsonapi.models.presence.Child
import com.sybevex.android.network.jsonapi.models.presence.Department
import com.sybevex.android.network.jsonapi.models.presence.Presence
import com.sybevex.android.network.jsonapi.models.presence.Week
import com.sybevex.android.ui.presence.child.PresenceChildActivity
import com.sybevex.android.ui.presence.week.PresenceWeekActivity
import java.io.Serializable
import java.util.Date
import moe.banana.jsonapi2.ObjectDocument

class PresenceDayActivity : SybevexActivity(), PresenceDayRecyclerAdapterCallback, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

    /**
     * Replaced by a new instance in setupAdapter after each network reload. didSelectOption calls
     * update on it, so setupAdapter must have run once before that, which onCreate ensures.
     */
    private lateinit var adapter: PresenceDayRecyclerAdapter
    /**
     * A cast of DataStore.departments, not a copy, so it is the same list object DataStore holds.
     * The cast throws if DataStore holds a list of another class.
     */
    var departments = arrayListOf<Department>()
    /**
     * Rows for the grid, rebuilt as a new list by setupData. The span lookup indexes it by adapter
     * position, so it must stay the list the adapter shows.
     */
    private var dataSet = arrayListOf<Data>()
    /**
     * AllDepartments always comes first, followed by one SingleDepartment per entry of
     * departments, in the same order.
     */
    private var departmentOptions = arrayListOf<DepartmentOption>()
    /**
     * Holds only the most recently shown busy dialog; each request overwrites it, and every
     * callback dismisses through it.
     */
    var loader : BusyDialogFragment? = null

    /**
     * Null only until setDefaultDepartment runs in onCreate; setupData builds no rows while it is
     * null.
     */
    var selectedDepartment : DepartmentOption? = null

    /**
     * The picker's choices: the whole school, or exactly one department.
     */
    sealed class DepartmentOption {
        object AllDepartments : DepartmentOption()
        class SingleDepartment(val department: Department) : DepartmentOption()
    }

    /**
     * The order matters. departments must be loaded before the default and the options are derived
     * from it. The options must exist before setupData, because the picker row carries them. The
     * rows must exist before the layout manager and adapter read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.presence_day)
        departments = DataStore.departments as ArrayList<Department>
        setDefaultDepartment()
        setDepartmentOptions()
        setupData()
        setupLayoutManager()
        setupAdapter()

        // Setup top bar.
        findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.backButton).setOnClickListener(this)
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.titleTextView).text = getString(R.string.presence_child_picker_title)
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.weekTextView).setOnClickListener(this)

        // Setup refresh swipe.
        val refreshSwipeLayout = findViewById<SybevexSwipeToRefresh>(R.id.swipeRefreshLayout)
        // The swipe layout may be absent from the layout, so listener and colours are set only
        // when it is found.
        if (refreshSwipeLayout != null) {
            refreshSwipeLayout.setOnRefreshListener(this)
        }
        findViewById<SybevexSwipeToRefresh>(R.id.swipeRefreshLayout)?.setColorSchemeResources(R.color.accent, R.color.primary)
    }

    /**
     * Both the child screen and the week screen are started with request code 3009, so either can
     * send a result here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Result from details page.
        if (requestCode == 3009 && resultCode == Activity.RESULT_OK && data?.extras != null) {
            val childExtra = data.getSerializableExtra("KEY_CHILD")
            // Any extra that is missing or is not a Child is treated as no child, and nothing is
            // reloaded.
            val child = if (childExtra is Child) childExtra else null
            if (child != null) {
                // Reloads whichever option is currently selected, so counts changed on the details
                // screen show up here.
                fetchSelectedDepartment()
            }
        }
    }

    /**
     * The spinner is switched on before fetching, so the fetch methods see isRefreshing as true
     * and skip the busy dialog.
     */
    override fun onRefresh() {
        toggleRefreshing(true)
        fetchSelectedDepartment()
    }

    fun toggleRefreshing(refreshing: Boolean) {
        val refreshSwipeLayout = findViewById<SybevexSwipeToRefresh>(R.id.swipeRefreshLayout)
        if (refreshSwipeLayout != null) {
            refreshSwipeLayout.isRefreshing = refreshing
        }
    }

    // Setup default department

    private fun setDefaultDepartment() {
        // first throws NoSuchElementException when no department is marked default or the list is
        // empty, and the catch then falls back to all departments. A null isDefault counts as not
        // default.
        selectedDepartment = try {
            val default = departments.first { it.isDefault ?: false }
            DepartmentOption.SingleDepartment(default)
        } catch (ex: Exception) {
            // No default department, use all departments.
            DepartmentOption.AllDepartments
        }
    }

    // Setup department options

    fun setDepartmentOptions() {
        // A new list is built instead of clearing the old one, so a picker row already made keeps
        // the list it was given.
        departmentOptions = arrayListOf()
        departmentOptions.add(DepartmentOption.AllDepartments)
        departmentOptions.addAll(departments.map { DepartmentOption.SingleDepartment(department = it )})
    }

    // Data fetching

    private fun fetchSelectedDepartment() {
        // Copied to a local value so the smart casts below work on a mutable property.
        val selected = selectedDepartment
        if (selected is DepartmentOption.SingleDepartment) {
            // A department with no self URL starts no request.
            selected.department.selfURL()?.let { fetchDepartment(it) }
        } else if (selected is DepartmentOption.AllDepartments) {
            fetchAllDepartments()
        }
    }

    private fun fetchDepartment(departmentURL: String) {

        // A swipe refresh already shows its own indicator, so the blocking dialog is shown only
        // for other triggers, such as a picker change or a return from the details screen.
        if (!findViewById<SybevexSwipeToRefresh>(R.id.swipeRefreshLayout).isRefreshing) {
            loader = BusyDialogFragment.show(supportFragmentManager)
        }

        // Each callback below hops to the UI thread before touching views, and each one stops both
        // the dialog and the spinner, on failure as well as on success.
        BackendPresence(this).getDepartment(departmentURL, object : JSONAPICallbackObject<Department> {
            override fun onSuccess(resource: ObjectDocument<Department>) {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    toggleRefreshing(false)
                    val updatedDepartment = resource.get()
                    // Swaps in only the department with a matching id and keeps list order. For
                    // example, [A(id 1), B(id 2)] updated with B' (id 2) becomes [A, B'].
                    DataStore.departments = DataStore.departments.map { if (it.id == updatedDepartment.id) updatedDepartment else it }
                    departments = DataStore.departments as ArrayList<Department>
                    // The selection is re-pointed at the refreshed object so the rows use the new
                    // counts. first throws if no department carries that id.
                    selectedDepartment = DepartmentOption.SingleDepartment(departments.first { it.id == updatedDepartment.id })
                    setDepartmentOptions()
                    setupData()
                    // A new adapter is installed instead of calling update, which also resets the
                    // list's scroll position.
                    setupAdapter()
                }
            }

            override fun onClientError(status: Int?, body: String) {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    toggleRefreshing(false)
                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure() {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    toggleRefreshing(false)
                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Loads the whole presence document and replaces the stored department list with its
     * departments, sorted by name.
     */
    private fun fetchAllDepartments() {

        if (!findViewById<SybevexSwipeToRefresh>(R.id.swipeRefreshLayout).isRefreshing) {
            loader = BusyDialogFragment.show(supportFragmentManager)
        }

        BackendPresence(this).getPresence(object : JSONAPICallbackObject<Presence> {
            override fun onSuccess(resource: ObjectDocument<Presence>) {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    toggleRefreshing(false)
                    val updatedPresence = resource.get()
                    val sortedDepartments = updatedPresence.getDepartments()?.toMutableList()
                    // Names are compared with String.compareTo, which is case-sensitive, so "Zeta"
                    // sorts before "alpha". Any pair where either name is null compares as equal
                    // and keeps its relative order, since sortWith is stable.
                    sortedDepartments?.sortWith { department1, department2 ->
                        val name1 = department1.name
                        val name2 = department2.name
                        if (name1 != null && name2 != null) {
                            name1.compareTo(name2)
                        } else {
                            0
                        }
                    }
                    DataStore.departments = sortedDepartments as ArrayList<Department>
                    departments = DataStore.departments as ArrayList<Department>
                    // The selection is left as it was, because this path runs only while all
                    // departments are selected.
                    setDepartmentOptions()
                    setupData()
                    setupAdapter()
                }
            }

            override fun onClientError(status: Int?, body: String) {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    toggleRefreshing(false)
                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure() {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    toggleRefreshing(false)
                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    // Recycler view callback

    override fun didSelectOption(departmentOption: DepartmentOption) {
        // The rows are rebuilt from the data already held and shown at once through update, and
        // then a fresh fetch follows for the new choice.
        selectedDepartment = departmentOption

        if (departmentOption is DepartmentOption.SingleDepartment) {
            findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.weekTextView).visibility = View.VISIBLE
        } else if (departmentOption is DepartmentOption.AllDepartments) {
            // The week label only makes sense for one department. INVISIBLE hides it but keeps its
            // space in the toolbar.
            findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.weekTextView).visibility = View.INVISIBLE
        }
        setupData()
        adapter.update(dataSet, selectedDepartment)
        fetchSelectedDepartment()
    }

    // On click listener

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backButton -> onBackPressed()
            R.id.weekTextView -> {
                val selected = selectedDepartment
                if (selected is DepartmentOption.SingleDepartment) {
                    // Departments without a week URL start no request, and no dialog is shown.
                    selected.department.weekURL()?.let {
                        loader = BusyDialogFragment.show(supportFragmentManager)
                        BackendPresence(this).getWeek(it, object : JSONAPICallbackObject<Week> {
                            override fun onClientError(status: Int?, body: String?) {
                                runOnUiThread {
                                    loader?.dismissAllowingStateLoss()
                                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                                }
                            }

                            override fun onSuccess(document: ObjectDocument<Week>?) {
                                runOnUiThread {
                                    loader?.dismissAllowingStateLoss()
                                    if (document != null) {
                                        val intent = Intent(activity, PresenceWeekActivity::class.java)
                                        // The child dates are passed to the week screen through
                                        // DataStore, while the other values travel as intent
                                        // extras.
                                        DataStore.weekChildDates = document.get().getChildDates()
                                        intent.putExtra("COUNT_DATES", document.get().getCountDates() as Serializable)
                                        intent.putExtra("NAME", document.get().name as String?)
                                        intent.putExtra("WEEK", document.get().week as Serializable)
                                        intent.putExtra("YEAR",  document.get().year as Serializable)
                                        intent.putExtra("NEXT_URL", document.get().nextURL())
                                        intent.putExtra("PREV_URL", document.get().prevURL())
                                        // Shares code 3009 with the child screen, so an OK result
                                        // from here reloads only if it carries a KEY_CHILD extra
                                        // that is a Child.
                                        activity.startActivityForResult(intent, 3009)
                                    }
                                }
                            }

                            override fun onFailure() {
                                runOnUiThread {
                                    loader?.dismissAllowingStateLoss()
                                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Fetches full child details before opening the child screen, so that screen gets the resource
     * and its messages URL as extras.
     */
    override fun didSelectChild(childURL: String) {

        // Get child details.

        loader = BusyDialogFragment.show(supportFragmentManager)
        BackendPresence(this).getChild(childURL, object : JSONAPICallbackObject<Child> {
            override fun onClientError(status: Int?, body: String?) {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                }
            }

            override fun onSuccess(res: ObjectDocument<Child>?) {

                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    if (res != null) {
                        val child = res.get()
                        if (child != null) {
                            val intent = Intent(activity, PresenceChildActivity::class.java)
                            // Child must be Serializable at runtime for this cast to pass.
                            intent.putExtra("KEY_CHILD", child as Serializable)
                            intent.putExtra("KEY_MESSAGES_URL", child.messagesURL())
                            activity.startActivityForResult(intent, 3009)
                            // Slides the new screen in from the right.
                            overridePendingTransition(R.anim.enter_right, R.anim.exit_left)
                        }
                    }
                }
            }

            override fun onFailure() {
                runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    // Setup data.

    fun setupData() {
        val selected = selectedDepartment
        if (selected != null) {
            if (selected is DepartmentOption.SingleDepartment) {
                setupDepartmentChildren(selected.department)
            } else {
                setupAllChildrenData()
            }
        }
    }

    /**
     * Rows are ordered as picker, divider, department stats, divider, then the present, not
     * present and absent groups. A group with no children is skipped entirely. For example, 2
     * present, 0 not present and 1 absent gives 11 rows: picker, divider, stats, divider, header,
     * 2 children, divider, header, 1 child, divider.
     */
    private fun setupDepartmentChildren(department: Department) {

        dataSet = arrayListOf()

        // Department picker.
        dataSet.add(Data.ItemDepartmentPicker(departmentOptions, selectedDepartment))
        dataSet.add(Data.ItemDivider())

        // Department statistics.
        dataSet.add(Data.ItemStatsDepartment(department.presentInDepartment, department.totalInDepartment, department.presentInSchool, department.totalInSchool))

        dataSet.add(Data.ItemDivider())

        // Present
        val present = department.presentChildren
        if (present.isNotEmpty()) {
            dataSet.add(Data.ItemPresenceHeader(getString(R.string.presence_child_picker_header_present)))
            dataSet.addAll(present.map{ Data.ItemChild(it)})
            dataSet.add(Data.ItemDivider())
        }

        // Not present
        val notPresent = department.notPresentChildren
        if (notPresent.isNotEmpty()) {
            dataSet.add(Data.ItemPresenceHeader(getString(R.string.presence_child_picker_header_not_present)))
            dataSet.addAll(notPresent.map{ Data.ItemChild(it) })
            dataSet.add(Data.ItemDivider())
        }

        // Absent
        val absent = department.absentChildren
        if (absent.isNotEmpty()) {
            dataSet.add(Data.ItemPresenceHeader(getString(R.string.presence_child_picker_header_absent)))
            dataSet.addAll(absent.map{ Data.ItemChild(it) })
            dataSet.add(Data.ItemDivider())
        }
    }

    /**
     * Each presence group gets one header for the whole school. Within the group, each department
     * that has children in it adds its name row and then its children. The divider after a group
     * is added only if the group added something.
     */
    private fun setupAllChildrenData() {

        dataSet = arrayListOf()

        // Department picker.
        dataSet.add(Data.ItemDepartmentPicker(departmentOptions, selectedDepartment))
        dataSet.add(Data.ItemDivider())

        // School statistics, none with no departments.
        dataSet.add(Data.ItemStatsSchool(departments.firstOrNull()?.presentInSchool ?: 0, departments.firstOrNull()?.totalInSchool ?: 0))
        dataSet.add(Data.ItemDivider())

        // Present

        var showPresentHeader = true

        departments.forEach { department ->
            val present = department.presentChildren
            if (present.isNotEmpty()) {
                // Add present header.
                if (showPresentHeader) {
                    dataSet.add(Data.ItemPresenceHeader(getString(R.string.presence_child_picker_header_present)))
                    showPresentHeader = false // Don't show again.
                }

                // Add department name.
                department.name?.let { dataSet.add(Data.ItemDepartmentName(it)) }

                // Add children.
                dataSet.addAll(present.map{ Data.ItemChild(it) })
            }
        }

        // The flag is false only if at least one department added children to this group, so an
        // empty group leaves no stray divider.
        if (!showPresentHeader) {
            dataSet.add(Data.ItemDivider())
        }

        // Not present

        var showNotPresentHeader = true

        departments.forEach { department ->
            val notPresent = department.notPresentChildren
            if (notPresent.isNotEmpty()) {
                // Add not present header.
                if (showNotPresentHeader) {
                    dataSet.add(Data.ItemPresenceHeader(getString(R.string.presence_child_picker_header_not_present)))
                    showNotPresentHeader = false // Don't show again.
                }

                // Add department name.
                department.name?.let { dataSet.add(Data.ItemDepartmentName(it)) }

                // Add children.
                dataSet.addAll(notPresent.map{ Data.ItemChild(it) })
            }
        }

        if (!showNotPresentHeader) {
            dataSet.add(Data.ItemDivider())
        }

        // Absent

        var showAbsentHeader = true

        departments.forEach { department ->
            val absent = department.absentChildren
            if (absent.isNotEmpty()) {
                // Add absent header.
                if (showAbsentHeader) {
                    dataSet.add(Data.ItemPresenceHeader(getString(R.string.presence_child_picker_header_absent)))
                    showAbsentHeader = false // Don't show again.
                }

                // Add department name.
                department.name?.let { dataSet.add(Data.ItemDepartmentName(it)) }

                // Add children.
                dataSet.addAll(absent.map{ Data.ItemChild(it) })
            }
        }

        if (!showAbsentHeader) {
            dataSet.add(Data.ItemDivider())
        }
    }

    // Setup layout manager.
    private fun setupLayoutManager() {

        // The grid has four columns. Headers, names, dividers, the picker and the stats rows span
        // all four, and each child takes one cell. For example, 5 present children fill one row of
        // 4 and a second row of 1.
        val layoutManager = GridLayoutManager(this, 4)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // position indexes dataSet directly, so the adapter must be showing this same
                // list. setupAdapter and update are both given dataSet.
                return when (dataSet[position].type) {
                    DataType.PRESENCE_HEADER, DataType.DEPARTMENT_NAME, DataType.DIVIDER, DataType.DEPARTMENT_PICKER, DataType.STATS_DEPARTMENT, DataType.STATS_SCHOOL -> 4
                    else -> 1
                }
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
    }

    // Setup adapter.
    fun setupAdapter() {
        // Captures the current dataSet and selection, so it must run after setupData.
        this.adapter = PresenceDayRecyclerAdapter(dataSet, selectedDepartment, this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
    }
}
