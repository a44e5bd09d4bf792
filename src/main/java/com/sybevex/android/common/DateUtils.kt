package com.sybevex.android.common

import com.sybevex.android.network.jsonapi.models.schedule.Message
import org.threeten.bp.LocalDate
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.TemporalAccessor
import java.util.Locale

/**
 * Date formatting shared by the screens.
 */
object DateUtils {

    /**
     * The date formatted with the formatter, or null without a date.
     */
    @JvmStatic
    fun dateString(date: TemporalAccessor?, formatter: DateTimeFormatter): String? {
        return date?.let { formatter.format(it) }
    }

    /**
     * The full name of the date's month in the locale, or null without a date.
     */
    @JvmStatic
    fun monthName(date: LocalDate?, locale: Locale): String? {
        return date?.month?.getDisplayName(TextStyle.FULL_STANDALONE, locale)
    }

    /**
     * Orders messages by their created time, oldest first; messages without a readable one come last.
     */
    class MessageDateComparator : Comparator<Message> {
        override fun compare(first: Message, second: Message): Int {
            val a = first.created?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
            val b = second.created?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
            return when {
                a == null && b == null -> 0
                a == null -> 1
                b == null -> -1
                else -> a.compareTo(b)
            }
        }
    }
}
