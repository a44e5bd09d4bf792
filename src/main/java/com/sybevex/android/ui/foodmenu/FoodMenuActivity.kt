/*
 * Displays a food menu, received in the launching intent, as a list: a week selector row, a school
 * selector row, then one row per day entry of the chosen school. buildAdapterData flattens
 * foodMenu and selectedSchool into that list, and the row holders report taps back through
 * FoodMenuAdapterCallback. Picking a school only rebuilds the list from the menu already held.
 * Picking a week loads another menu by URL behind a busy dialog, then rebuilds the list on the UI
 * thread.
 */
package com.sybevex.android.ui.foodmenu

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.network.jsonapi.backend.BackendFoodMenu
import com.sybevex.android.network.jsonapi.backend.FoodMenuCallback
import com.sybevex.android.network.jsonapi.models.foodMenu.FoodMenu

class FoodMenuActivity: SybevexActivity(), View.OnClickListener, FoodMenuAdapterCallback {
    companion object {
        const val KEY_MENU = "KEY_MENU"
    }

    lateinit var foodMenu : FoodMenu
    lateinit var adapter : FoodMenuAdapter

    private var selectedSchool: String? = null
    var loader : BusyDialogFragment? = null

    /*-------------------------------------------------------------------------------------------/
    / Android Lifecycle
    /-------------------------------------------------------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.food_menu)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.findViewById<ImageButton>(R.id.backButton).setOnClickListener(this)
        // The intent must carry a FoodMenu under KEY_MENU; if the extra is missing or of another
        // type, the cast throws and the screen cannot start.
        foodMenu = intent.getSerializableExtra(KEY_MENU) as FoodMenu
        // Starts on the first school, or null when the menu lists none.
        selectedSchool = foodMenu.schools?.firstOrNull()?.schoolName

        adapter = FoodMenuAdapter(buildAdapterData(), this)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this)
    }

    /**
     * Row order fixes the layout: for a menu with two schools where the selected one has five day
     * entries, the list holds 1 week row, 1 school row and 5 day rows, 7 in all.
     */
    fun buildAdapterData(): ArrayList<Data> {
        val items = ArrayList<Data>()

        items += Data.ItemWeekSelector(foodMenu.week, foodMenu.nextURL(), foodMenu.prevURL())

        // A week without the selected school (or with no schools) shows the first school, if any.
        if (foodMenu.schools().none { it.schoolName == selectedSchool }) selectedSchool = foodMenu.schools().firstOrNull()?.schoolName
        items += Data.ItemSchoolSelector(ArrayList(foodMenu.schools().map { it.schoolName }), selectedSchool)

        // When several entries share the selected name, only the first one's days are shown; with
        // no matching entry, no day rows follow the selectors.
        val day = foodMenu.schools().firstOrNull { school -> school.schoolName == selectedSchool }
        day?.menu?.forEach {
            items += Data.ItemDayMenu(it.date, it.item)
        }

        return items
    }

    override
    fun onClick(v: View?) {
        when(v?.id) {
            R.id.backButton -> { onBackPressed() }
        }
    }

    override
    fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    /*-------------------------------------------------------------------------------------------/
    / Logic
    /-------------------------------------------------------------------------------------------*/
    override
    fun didSelectPreviousWeek() {
        // A null URL means there is no earlier week, so the tap does nothing.
        foodMenu.prevURL()?.let { didSelectWeek(it) }
    }

    override
    fun didSelectNextWeek() {
        foodMenu.nextURL()?.let { didSelectWeek(it) }
    }

    override
    fun didSelectSchool(school: String) {
        // The school choice survives week changes; this rebuild uses the menu already loaded and
        // makes no request.
        selectedSchool = school
        adapter.update(buildAdapterData())
    }

    private
    fun didSelectWeek(weekURL: String) {
        loader = BusyDialogFragment.show(supportFragmentManager)
        val foodMenuBackend = BackendFoodMenu(this)
        foodMenuBackend.getFoodMenu(weekURL, object: FoodMenuCallback {
            override
            fun onSuccess(menu: FoodMenu) {
                activity.runOnUiThread {
                    // dismissAllowingStateLoss avoids an exception if the activity's state was
                    // already saved when the response arrives.
                    loader?.dismissAllowingStateLoss()
                    foodMenu = menu
                    adapter.update(buildAdapterData())
                }
            }

            override
            fun onFailure() {
                activity.runOnUiThread {
                    loader?.dismissAllowingStateLoss()
                    // On failure, the previous menu and list stay as they were.
                    Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
