/*
 * Week maps one weekly presence overview resource from a JSON:API response and reshapes it for
 * display. getCountDates returns the per-date counts from the "dates" attribute, ordered by
 * calendar date. getChildDates looks up the "childDates" relationship in the resource's own
 * document, groups the entries by childId, keeps each group in date order and builds one section
 * per named child, ordered by name. selfURL, nextURL and prevURL pass the resource's links to
 * Backend to get the current, next and previous week.
 */
package com.sybevex.android.network.jsonapi.models.presence

import com.sybevex.android.network.jsonapi.backend.Backend
import com.squareup.moshi.Json
import java.io.Serializable
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

@JsonApi(type = "presence.weekly-overview")
class Week : Resource() {

    @Json(name = "childDates")
    private var childDates: HasMany<WeekChildDate>? = null

    /**
     * The field: use-site target puts the annotation on the backing field, so the "dates" key
     * fills countDates.
     */
    @field:Json(name = "dates")
    private var countDates: List<WeekCountDate>? = null

    @Json(name = "name")
    var name: String? = null
        private set

    @Json(name = "week")
    var week: Int? = null
        private set

    @Json(name = "year")
    var year: Int? = null
        private set

    fun selfURL(): String? {
        return Backend.getSelfLink(links)
    }

    fun nextURL(): String? {
        return Backend.getNextLink(links)
    }

    fun prevURL(): String? {
        return Backend.getPrevLink(links)
    }

    /**
     * Returns a new list, so callers can change it without touching the parsed field, and an empty
     * list when "dates" was absent. Dates are parsed as yyyy-MM-dd before sorting, so the order is
     * by calendar date rather than by text, and a date that does not match the pattern makes
     * LocalDate.parse throw.
     */
    fun getCountDates(): ArrayList<WeekCountDate> {
        return countDates?.let {
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            ArrayList(it.sortedBy { d -> LocalDate.parse(d.date, formatter) })
        } ?: arrayListOf()
    }

    /// Reads the data from JsonApi Object and returns it in a different model which
    /// mimics how the list needs to be displayed to make it easier to work with it.
    fun getChildDates(): ArrayList<WeekChildDateInfo> {

        val presenceSections = ArrayList<WeekChildDateInfo>()

        this.childDates?.let { childDates ->

            val childDates = childDates.get(document) ?: return arrayListOf()

            // HashMap gives no ordering, which is why the sections are sorted by name at the end.
            val datesByChild: MutableMap<String, ArrayList<WeekChildDate>> = HashMap()

            // Organize childDates into a map with key = childId
            for (d in childDates) {
                val childId = d.childId
                // Entries without a childId are dropped and never reach a section.
                childId?.let {
                    // Creates the child's list the first time its id is seen, so the add below
                    // always has a list to add to.
                    datesByChild[it] ?: run { datesByChild[it] = ArrayList<WeekChildDate>() }
                    datesByChild[it]?.add(d)

                    // Sorts again after every add once a group holds two or more entries, so each
                    // group stays in date order and its first element is its earliest date. A null
                    // or badly formed date makes the parse throw.
                    if (datesByChild[it]?.size!! > 1) {
                        datesByChild[it]?.sortBy {
                            LocalDate.parse(
                                it.date,
                                DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                        }
                    }
                }
            }

            // Map the list of dates into the presenceSections by childId
            for ((k, v) in datesByChild.entries) {

                // The whole child is skipped when its earliest entry has no name, even if later
                // entries have one.
                if (v.first().name != null) {
                    // Get presence info for each child (date, type, time)
                    val presenceList = arrayListOf<DatePresenceInfo>()

                    v.forEach { weekChildDate ->

                        val datePresenceInfo: DatePresenceInfo? = if (weekChildDate.status != null) {
                            val date = LocalDate.parse(
                                weekChildDate.date,
                                DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                            DatePresenceInfo(
                                date,
                                weekChildDate.status!!,
                                weekChildDate.startTime,
                                weekChildDate.endTime
                            )
                        } else {
                            null
                        }

                        datePresenceInfo?.let {
                            presenceList.add(it)
                        }
                    }

                    presenceSections.add(
                        // ID and Name is the same for all dates in this section
                        WeekChildDateInfo(
                            k,
                            v.first().name!!,
                            ArrayList(presenceList)
                        )
                    )
                }
            }
        }

        // The sort uses case-sensitive String order, so a name starting with "Z" comes before one
        // starting with "a".
        return ArrayList(presenceSections.sortedBy { it.name })
    }

    /**
     * One display section for a child, holding that child's dated presence entries in date order.
     */
    class WeekChildDateInfo(
        val childId: String,
        val name: String,
        val dates: ArrayList<DatePresenceInfo>
    ) : Serializable

    /**
     * presence holds the raw status string copied from WeekChildDate.status.
     */
    class DatePresenceInfo(
        val date: LocalDate,
        val presence: String,
        val startTime: String?,
        val endTime: String?
    ) : Serializable
}
