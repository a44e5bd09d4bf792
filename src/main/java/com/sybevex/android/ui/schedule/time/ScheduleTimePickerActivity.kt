/*
 * Lets the user pick a time of day in 15-minute steps and returns it to the caller as a LocalTime.
 * onCreate reads the open hours, default time and picker type from intent extras, sets the title
 * and the hours text, then sets up two NumberPickers whose values are indices into their displayed
 * strings. onSaveTime reads the strings at those indices back, builds the time and shows a toast
 * if it lies outside the open hours; otherwise it returns RESULT_OK with the time under
 * OUT_TIME_KEY and finishes. Cancel and save both leave with the same slide transition.
 */
package com.sybevex.android.ui.schedule.time

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R

import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

class ScheduleTimePickerActivity : SybevexActivity(), View.OnClickListener {

    /**
     * The IN_ keys name the extras read in onCreate; OUT_TIME_KEY names the extra that carries the
     * result.
     */
    companion object {
        const val IN_OPEN_HOURS_START_KEY = "OPEN_HOURS_START"
        const val IN_OPEN_HOURS_END_KEY = "OPEN_HOURS_END"
        const val IN_DEFAULT_TIME_KEY = "DEFAULT_TIME"
        const val IN_TIME_PICKER_TYPE = "TIME_PICKER_TYPE"
        const val OUT_TIME_KEY = "TIME"
    }

    enum class TimePickerType {
        START, END
    }

    /**
     * The open hours stay strings: they are shown as given and parsed with "HH:mm" only when
     * saving.
     */
    private var openStartTime: String? = null
    private var openEndTime: String? = null
    private var defaultTime: LocalTime? = null
    private var type: TimePickerType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 데이터 가져오기
        if (intent.extras != null) {

            // as? gives null instead of throwing when an extra is missing or of another type.
            openStartTime = getIntent().getSerializableExtra(IN_OPEN_HOURS_START_KEY) as? String
            openEndTime = getIntent().getSerializableExtra(IN_OPEN_HOURS_END_KEY) as? String
            defaultTime = getIntent().getSerializableExtra(IN_DEFAULT_TIME_KEY) as? LocalTime
            type = getIntent().getSerializableExtra(IN_TIME_PICKER_TYPE) as? TimePickerType
        }

        setContentView(R.layout.schedule_time_picker)

        // 툴바 설정
        findViewById<Toolbar>(R.id.toolbar).findViewById<Button>(R.id.cancelButton).setOnClickListener(this)
        findViewById<Toolbar>(R.id.toolbar).findViewById<Button>(R.id.saveButton).setOnClickListener(this)
        if (type == TimePickerType.START) {
            findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.titleTextView).text = getString(R.string.schedule_time_picker_check_in_time)
        } else if (type == TimePickerType.END) {
            findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.titleTextView).text = getString(R.string.schedule_time_picker_check_out_time)
        }

        // 시간 설정
        if (openStartTime != null) {

            val intro = getString(R.string.schedule_time_picker_school_hours)
            val text = "$intro $openStartTime - $openEndTime"

            findViewById<TextView>(R.id.schoolHoursTextView).text = text
        }

        // For hours, index and hour are equal: index 9 shows "09".
        findViewById<NumberPicker>(R.id.hoursPicker).minValue = 0
        findViewById<NumberPicker>(R.id.hoursPicker).maxValue = 23
        findViewById<NumberPicker>(R.id.hoursPicker).displayedValues = arrayOf("00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23")
        
        findViewById<NumberPicker>(R.id.minutesPicker).minValue = 0
        // For minutes, index i stands for i × 15 minutes: index 2 shows "30".
        findViewById<NumberPicker>(R.id.minutesPicker).maxValue = 3
        findViewById<NumberPicker>(R.id.minutesPicker).displayedValues = arrayOf("00", "15", "30", "45")

        // Presetting zero-pads the hour and minute, then selects the entry with that text; 9:30
        // gives "09" at index 9 and "30" at index 2.
        if (defaultTime != null) {

            var hourString = defaultTime?.hour.toString()
            // defaultTime was checked for null just above, so !! holds on this line.
            if (defaultTime?.hour!! < 10) {
                hourString = "0$hourString"
            }

            findViewById<NumberPicker>(R.id.hoursPicker).value = findViewById<NumberPicker>(R.id.hoursPicker).displayedValues.indexOf(hourString)

            var minuteString = defaultTime?.minute.toString()
            if (defaultTime?.minute!! < 10) {
                minuteString = "0$minuteString"
            }

            findViewById<NumberPicker>(R.id.minutesPicker).value = findViewById<NumberPicker>(R.id.minutesPicker).displayedValues.indexOf(minuteString)
        }
    }

    // View.OnClickListener
    override fun onClick(v: View) {

        // Only the cancel and save buttons register this listener.
        when (v.id) {

            R.id.cancelButton -> {

                onBackPressed()
            }

            R.id.saveButton -> {

                onSaveTime()
            }
        }
    }

    override fun onBackPressed() {

        super.onBackPressed()
        // The transition is set after leaving so the screen slides out to the right.
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    private fun onSaveTime() {

        // 선택된 시, 분 가져오기
        val hourString = findViewById<NumberPicker>(R.id.hoursPicker).displayedValues[findViewById<NumberPicker>(R.id.hoursPicker).value]
        // The displayed text parses straight to numbers: "08" becomes 8 and "45" becomes 45.
        val hour = hourString.toInt()

        val minuteString = findViewById<NumberPicker>(R.id.minutesPicker).displayedValues[findViewById<NumberPicker>(R.id.minutesPicker).value]
        val minute = minuteString.toInt()

        val time = LocalTime.of(hour, minute)

        // 스쿨 시간과 비교하기
        val formatter = DateTimeFormatter.ofPattern("HH:mm")
        // A missing open-hour extra gives null here, and that bound is then not checked.
        val open = openStartTime?.let { LocalTime.parse(it, formatter) }
        val closed = openEndTime?.let { LocalTime.parse(it, formatter) }

        // Both bounds are inclusive: with open 08:00 and closed 17:00, 17:00 is accepted but 17:15
        // shows the error toast.
        if ((open != null && time < open) || (closed != null && time > closed)) {

            val toast = Toast.makeText(applicationContext, R.string.schedule_day_time_error, Toast.LENGTH_LONG)
            // The toast is moved to the top of the screen, offset 130 pixels down.
            toast.setGravity(Gravity.TOP, 0, 130)
            toast.show()
        }
        else {

            val data = Intent()
            // LocalTime is Serializable, so the caller reads it back with getSerializableExtra
            // under OUT_TIME_KEY.
            data.putExtra(OUT_TIME_KEY, time)
            setResult(Activity.RESULT_OK, data)
            finish()
            // This uses the same slide-out as onBackPressed, so cancel and save look alike when
            // the screen closes.
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
        }
    }
}
