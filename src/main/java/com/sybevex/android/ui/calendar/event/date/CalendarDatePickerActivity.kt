/*
 * Lets the user pick an event date and returns it to the activity that launched this one. onCreate
 * reads an optional LocalDate from the intent under KEY_EVENT_DATE, connects the toolbar's cancel
 * and save buttons to onClick, and preloads the DatePicker. Cancel goes back. Save runs
 * onSaveDate, which rejects a date before today with a toast and otherwise returns the date under
 * the same key with RESULT_OK.
 */
package com.sybevex.android.ui.calendar.event.date

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import org.threeten.bp.LocalDate

class CalendarDatePickerActivity : SybevexActivity(),
    View.OnClickListener{

    companion object{
        /**
         * The same key carries the incoming date and the returned result.
         */
        const val KEY_EVENT_DATE = "KEY_EVENT_DATE"
    }

    private var eventDate: LocalDate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calendar_event_edit_date_picker)

        // Determine if there was any data passed to this Activity:
        if(intent.extras != null){
            val date = intent.getSerializableExtra(KEY_EVENT_DATE)
            // The nullable check also accepts a null extra, which leaves eventDate null.
            if(date is LocalDate?){
                this.eventDate = date
            }
        }

        val toolbar = findViewById<View>(R.id.toolbar)

        val cancelButton = toolbar.findViewById<Button>(R.id.cancelButton)
        cancelButton.setOnClickListener(this)

        val saveButton = toolbar.findViewById<Button>(R.id.saveButton)
        saveButton.setOnClickListener(this)

        val titleTextView = toolbar.findViewById<TextView>(R.id.titleTextView)
        val titleText = getString(R.string.edit_calendar_event_date_picker_title)
        titleTextView.text = titleText

        // With no incoming date, the picker keeps the date its layout gives it.
        this.eventDate?.let {
            // The Month ordinal is zero-based, as DatePicker expects; March has ordinal 2.
            findViewById<DatePicker>(R.id.eventDatePicker).init(it.year, it.month.ordinal, it.dayOfMonth, null)
        }

    }

    override fun onClick(v: View) {
        when(v.id){
            (R.id.cancelButton) -> {
                onBackPressed()
            }
            (R.id.saveButton) -> {
                onSaveDate()
            }
            else -> {}
        }
    }

    private fun onSaveDate(){

        val day = findViewById<DatePicker>(R.id.eventDatePicker).dayOfMonth
        val month = findViewById<DatePicker>(R.id.eventDatePicker).month
        val year = findViewById<DatePicker>(R.id.eventDatePicker).year

        // DatePicker months run from 0 to 11, so adding 1 gives the LocalDate month; 2 becomes
        // March.
        val pickedDate = LocalDate.of(year, month + 1, day)
        val todayDate = LocalDate.now()
        val todayComparable = LocalDate.of(todayDate.year, todayDate.month, todayDate.dayOfMonth)

        // The dates are compared by calendar day, so today passes. An earlier day shows the error
        // and keeps the screen open without setting a result.
        if(pickedDate < todayComparable){
            this.showErrorDateFrom()
            return
        }

        // Build the intent for the result:
        val intent = Intent()
        intent.putExtra(KEY_EVENT_DATE, pickedDate)
        setResult(RESULT_OK, intent)
        finish()
        // This is called after finish so that the exit uses these animations.
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)

    }

    private fun showErrorDateFrom(){

        val message = R.string.edit_calendar_event_date_picker_error
        val duration = Toast.LENGTH_LONG

        val toast = Toast.makeText(this, message, duration)
        // Shows the toast at the top of the screen, 130 pixels down.
        toast.setGravity(Gravity.TOP, 0, 130)
        toast.show()

    }

}
