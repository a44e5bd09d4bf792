/*
 * Shows a date picker for choosing a schedule's start or end date and hands the chosen date back
 * to the calling screen as the activity result. The caller passes the mode, the bounds and an
 * optional initial date as intent extras. onCreate reads them into fields and sets the title and
 * reset button for the mode, and onClick later routes the save button to the check for that same
 * mode. A valid date is returned under OUT_DATE_KEY with RESULT_OK and the screen closes with the
 * same slide used for back. An invalid date only shows a toast and leaves the screen open.
 */
package com.sybevex.android.ui.schedule.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R

import org.threeten.bp.LocalDate

/** Класс, отображающий экран с выбором дат для расписания */
class ScheduleDatePickerActivity : SybevexActivity(), View.OnClickListener {

    companion object {

        /** Константа для обозначения минимально выбранной даты. Входящее значение */
        const val IN_DATE_FROM_KEY = "DATE_FROM"

        /** Константа для обозначения максимально выбранной даты. Входящее значение */
        const val IN_DATE_TO_KEY = "DATE_TO"

        /** Константа для обозначения типа выбранной даты. Входящее значение */
        const val IN_DATE_PICKER_TYPE_KEY = "DATE_PICKER_TYPE"

        /** Константа для обозначения даты, установленной в пикере. Исходящее значение */
        const val OUT_DATE_KEY = "DATE"

        /** Константа для обозначения даты, установленной в пикере как значение по умолчанию.
         * Входящее значение */
        const val IN_DEFAULT_DATE_KEY = "DEFAULT_DATE"

    }

    private var dateFrom: LocalDate? = null
    private var dateTo: LocalDate? = null
    private var defaultDate: LocalDate? = null

    /**
     * Picker mode read from the intent. When it is neither DATE_START nor DATE_END, the title
     * stays as in the layout and the save and reset buttons do nothing.
     */
    private var type: DataItemType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.schedule_date_picker)

        val intent = intent
        if (intent.extras != null) {
            // The safe casts leave a field null when its extra is missing or holds another type,
            // so each extra is optional at this point.
            defaultDate = intent.getSerializableExtra(IN_DEFAULT_DATE_KEY) as? LocalDate
            dateFrom = intent.getSerializableExtra(IN_DATE_FROM_KEY) as? LocalDate
            dateTo = intent.getSerializableExtra(IN_DATE_TO_KEY) as? LocalDate
            type = intent.getSerializableExtra(IN_DATE_PICKER_TYPE_KEY) as? DataItemType
        }

        // Настраиваем тулбар
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.findViewById<Button>(R.id.cancelButton).setOnClickListener(this)
        toolbar.findViewById<Button>(R.id.saveButton).setOnClickListener(this)

        // Настраиваем заголовок и кнопку сброса
        val resetButton = findViewById<Button>(R.id.resetButton)
        // The start mode hides the reset button. The end mode shows it and wires it to return
        // LATER instead of a date.
        if (type == DataItemType.DATE_START) {
            toolbar.findViewById<TextView>(R.id.titleTextView).text = getString(R.string.schedule_date_picker_from_title)
            resetButton.visibility = View.INVISIBLE
        } else if (type == DataItemType.DATE_END) {
            toolbar.findViewById<TextView>(R.id.titleTextView).text = getString(R.string.schedule_date_picker_to_title)
            resetButton.visibility = View.VISIBLE
            resetButton.setOnClickListener(this)
        }

        defaultDate?.let {
            // Month enum ordinals start at zero, as DatePicker months do, so March (ordinal 2) is
            // shown as March. The null listener means no callback fires on date changes.
            findViewById<DatePicker>(R.id.scheduleDatePicker).init(it.year, it.month.ordinal, it.dayOfMonth, null)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cancelButton -> {
                onBackPressed()
            }
            R.id.saveButton -> {
                if (type == DataItemType.DATE_START) {
                    onSaveStartDate()
                } else if (type == DataItemType.DATE_END) {
                    onSaveEndDate()
                }
            }
            R.id.resetButton -> {
                if (type == DataItemType.DATE_END) {
                    onSaveEndDateLater()
                }
            }
        }
    }

    /* Приватные методы */

    private fun onSaveStartDate() {
        val scheduleDatePicker = findViewById<DatePicker>(R.id.scheduleDatePicker)
        val day = scheduleDatePicker.dayOfMonth
        val month = scheduleDatePicker.month
        val year = scheduleDatePicker.year
        // DatePicker months are zero-based, so picker month 0 with day 31 becomes January 31.
        val date = LocalDate.of(year, month + 1, day)

        // Проверяем, что дата не раньше сегодняшней
        val now = LocalDate.now()
        val today = LocalDate.of(now.year, now.month, now.dayOfMonth)
        val dateTo = this.dateTo
        // A start date is accepted only from today onward, and strictly before dateTo when one was
        // passed. With dateTo on the 10th, picking the 10th shows the error.
        if (date < today) {
            showErrorDateFrom()
            return
        } else if (dateTo != null && date >= dateTo) {
            showErrorDateFrom()
            return
        }

        val intent = Intent()
        intent.putExtra(OUT_DATE_KEY, date)
        setResult(Activity.RESULT_OK, intent)
        finish()
        // Called after finish so that closing after a save uses the same transition as back and
        // cancel.
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    private fun onSaveEndDate() {
        val scheduleDatePicker = findViewById<DatePicker>(R.id.scheduleDatePicker)
        val day = scheduleDatePicker.dayOfMonth
        val month = scheduleDatePicker.month
        val year = scheduleDatePicker.year
        val date = LocalDate.of(year, month + 1, day)
        // An end date must be strictly after dateFrom, so this mode expects IN_DATE_FROM_KEY to
        // have been supplied. With dateFrom on the 5th, picking the 5th shows the error.
        if (date <= dateFrom!!) {
            showErrorDateTo()
            return
        }

        val intent = Intent()
        intent.putExtra(OUT_DATE_KEY, date)
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    private fun onSaveEndDateLater() {
        val intent = Intent()
        // This path puts the String LATER under the same OUT_DATE_KEY instead of a LocalDate, so
        // the receiver must check the extra's type to tell an open end from a chosen date.
        intent.putExtra(OUT_DATE_KEY, "LATER")
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    private fun showErrorDateFrom() {
        val toast = Toast.makeText(this, R.string.schedule_date_picker_from_error, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 130)
        toast.show()
    }

    private fun showErrorDateTo() {
        val toast = Toast.makeText(this, R.string.schedule_date_picker_to_error, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 130)
        toast.show()
    }
}
