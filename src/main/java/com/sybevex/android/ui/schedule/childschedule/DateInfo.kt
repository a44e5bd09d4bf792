/*
 * Wraps a ScheduleDate and parses its date string into a LocalDate, which all the calendar getters
 * read. Week numbers and the week-based year follow the week rules of the default locale. The
 * comparator orders entries by year, then month, then day.
 */
package com.sybevex.android.ui.schedule.childschedule

import com.sybevex.android.common.DateUtils
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate
import java.util.Locale
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.WeekFields

class DateInfo(val date: ScheduleDate) {

    companion object {
        val comparator: Comparator<DateInfo> = compareBy({it.year()}, {it.month()}, {it.day()})
    }

    var apiDate: ScheduleDate = date
    private var formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    /**
     * Parsing happens at construction. A string not in yyyy-MM-dd form throws here rather than
     * leaving this null.
     */
    private var dateObject: LocalDate? = LocalDate.parse(date.date, formatter)

    /**
     * Near a year boundary this can differ from year(). For example, 2021-01-01 falls in week 53
     * of 2020 under ISO-style week rules.
     */
    fun yearForWeekOfYear(): Int? {
        val field = WeekFields.of(Locale.getDefault()).weekBasedYear()
        return dateObject?.get(field)
    }

    fun year(): Int? {
        return dateObject?.year
    }

    fun month(): Int? {
        return dateObject?.month?.value
    }

    fun monthName(): String? {
        return DateUtils.monthName(dateObject, Locale.getDefault())
    }

    fun weekOfWeekBasedYear(): Int? {
        val field = WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear()
        return dateObject?.get(field)
    }

    fun day(): Int? {
        return dateObject?.dayOfMonth
    }

    fun dayString(): String? {
        val day = dateObject?.dayOfMonth ?: return null

        var dayString: String = day.toString()

        // Days 1 to 9 get a leading zero, so 7 becomes 07 while 12 stays 12.
        if (1 <= day && 9 >= day) {
            dayString = "0${dayString}"
        }

        return dayString
    }

}
