/*
 * Wraps the calendar endpoints of a JSON:API backend. It fetches calendars, the event list and
 * single events, and it creates, updates and deletes events, all through one shared Backend object
 * and caller-supplied callbacks. Each request method builds an HttpUrl and wraps the caller's
 * callback in a RequestCallback. That callback turns the response string into a jsonapi2 Document
 * using the backend's Moshi instance, and it folds every error path into a bare onFailure. The
 * public composite methods chain two requests one after the other: they load calendars and then
 * events, or they write an event and then reload the whole date-sorted event list.
 */
package com.sybevex.android.network.jsonapi.backend

import android.app.Activity
import android.util.Log
import com.sybevex.android.SybevexActivity
import com.sybevex.android.extra.model.SybevexUser
import com.sybevex.android.network.jsonapi.models.calendar.Calendar
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent
import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ResourceIdentifier
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class BackendCalendar(val activity: SybevexActivity) {

    /**
     * All requests go through this one Backend instance, and every response is parsed with its
     * Moshi instance. It is created once for each BackendCalendar.
     */
    private var backend = Backend(activity, true)

    fun getCalendarInfo(
        callback: CalendarInfoCallback
    ) {
        // With no logged-in user the method returns without calling the callback at all, so the
        // caller gets neither success nor failure.
        SybevexUser.loggedInUser ?: return

        // The requests run in sequence: events are requested only after calendars arrive. A
        // failure of either request reaches the caller as a single onFailure.
        val callbackCalendars = object :
            CalendarsCallback {
            override fun onSuccess(calendars: ArrayList<Calendar>) {
                getCalendarEvents(
                    object : CalendarEventsCallback {
                        override fun onSuccess(
                            calendarEvents: ArrayList<CalendarEvent>
                        ) {
                            // Both lists are delivered together in one call, so the caller never
                            // sees calendars without events.
                            callback.onSuccess(calendars, calendarEvents)
                        }

                        override fun onFailure() {
                            callback.onFailure()
                        }
                    }
                )
            }

            override fun onFailure() {
                callback.onFailure()
            }
        }
        getCalendars(callbackCalendars)
    }

    private fun getCalendars(
        callback: CalendarsCallback
    ) {
        SybevexUser.loggedInUser ?: return

        // toHttpUrlOrNull gives null for a string it cannot parse as a URL, and the method then
        // returns without calling the callback.
        val url = "https://backend.app.example/api/calendar/v1/calendars".toHttpUrlOrNull()
        url ?: return
        val builder = url.newBuilder() ?: return

        val callbackRequest = object : RequestCallback() {
            override fun onSuccess(string: String) {
                try {
                    val document = backend
                        .moshi
                        .adapter(Document::class.java)
                        .fromJson(string)
                    // The !! throws if fromJson yields null. That exception, and any parse or type
                    // error, is caught below and becomes onFailure. The primary data is read as an
                    // array of Calendar resources.
                    val arrayDocument = document!!.asArrayDocument<Calendar>()

                    val calendars = arrayDocument
                        .toTypedArray()

                    // The result is copied into a new ArrayList because the callback takes that
                    // type rather than an array.
                    callback.onSuccess(
                        ArrayList(
                            calendars.asList()
                        )
                    )

                } catch (exception: Exception) {
                    Log.d(SybevexActivity.TAG, "Exception ${exception}")
                    exception.printStackTrace()
                    callback.onFailure()
                }
            }

            // The HTTP status and error body are dropped, so the caller only learns that the
            // request failed.
            override fun onClientError(status: Int?, string: String) {
                callback.onFailure()
            }

            // Transport failures are reported the same way as client errors, with no detail passed
            // on.
            override fun onFailure(activity: Activity, exception: Exception) {
                callback.onFailure()
            }
        }
        backend.getRequest(builder.build().toString(), callbackRequest)
    }

    fun getCalendarEvents(
        callback: CalendarEventsCallback
    ) {
        SybevexUser.loggedInUser ?: return

        val url = "https://backend.app.example/api/calendar/v1/events".toHttpUrlOrNull()
        url ?: return
        val builder = url.newBuilder() ?: return

        val callbackRequest = object : RequestCallback() {
            override fun onSuccess(string: String) {
                try {
                    val document = backend
                        .moshi
                        .adapter(Document::class.java)
                        .fromJson(string)
                    // The document is read as an array of CalendarEvent resources. A failure here
                    // is caught and reported as onFailure, as with calendars.
                    val arrayDocument = document!!.asArrayDocument<CalendarEvent>()

                    val calendarEvents = arrayDocument
                        .toTypedArray()

                    // Events are handed on ordered by their date
                    callback.onSuccess(
                        ArrayList(
                            ArrayList(
                                calendarEvents.asList()
                            ).sortedBy {
                                // Each event's date must match yyyy-MM-dd exactly: four-digit
                                // year, two-digit month, two-digit day. A missing or differently
                                // formatted date throws inside the sort, which fails the whole
                                // list through the catch below. sortedBy is stable, so events on
                                // the same day keep the server's order. It returns a List, which
                                // is why the result is wrapped in an ArrayList again.
                                DateTimeFormatter.ofPattern(
                                    "yyyy-MM-dd"
                                ).let { format ->
                                    LocalDate.parse(it.date, format)
                                }
                            }
                        )
                    )
                } catch (exception: Exception) {
                    Log.d(SybevexActivity.TAG, "Exception ${exception}")
                    exception.printStackTrace()
                    callback.onFailure()
                }
            }

            override fun onClientError(status: Int?, string: String) {
                callback.onFailure()
            }

            override fun onFailure(activity: Activity, exception: Exception) {
                callback.onFailure()
            }
        }
        backend.getRequest(builder.build().toString(), callbackRequest)
    }

    fun getCalendarEvent(
        eventURL: String,
        callback: CalendarEventCallback
    ) {
        SybevexUser.loggedInUser ?: return

        // eventURL is treated as a path and appended to the fixed base, so it needs a leading
        // slash to be joined as a path. patchCalendarEvent and deleteEvent instead take the full
        // URL.
        val url = ("https://backend.app.example" + eventURL).toHttpUrlOrNull()
        url ?: return
        val builder = url.newBuilder() ?: return

        val callbackRequest = object : RequestCallback() {
            override fun onSuccess(string: String) {
                try {
                    val document = backend
                        .moshi
                        .adapter(Document::class.java)
                        .fromJson(string)
                    // The single resource is read as a ResourceIdentifier and then cast to
                    // CalendarEvent. A resource of another type makes the cast throw, and the
                    // catch turns that into onFailure.
                    val objectDocument = document!!.asObjectDocument<ResourceIdentifier>()

                    callback.onSuccess(
                        objectDocument.get() as CalendarEvent
                    )

                } catch (exception: Exception) {
                    Log.d(
                        SybevexActivity.TAG,
                        "Exception ${exception}"
                    )
                    exception.printStackTrace()
                    callback.onFailure()
                }
            }

            override fun onClientError(status: Int?, string: String) {
                callback.onFailure()
            }

            override fun onFailure(activity: Activity, exception: Exception) {
                callback.onFailure()
            }
        }
        backend.getRequest(builder.build().toString(), callbackRequest)
    }

    /**
     * Sends a POST that creates one event. The date string is passed on unchanged, so it must
     * already use the yyyy-MM-dd form that getCalendarEvents parses when sorting.
     */
    private fun createCalendarEvent(
        title: String,
        description: String?,
        date: String,
        calendars: ArrayList<Calendar>,
        callback: CreateCalendarEventCallback
    ) {
        val url = "https://backend.app.example/api/calendar/v1/events".toHttpUrlOrNull()
        url ?: return
        val builder = url.newBuilder() ?: return

        // Builds a JSON:API create document. data carries the type calendar.events, the attributes
        // title, date and optional body, and a calendars relationship whose data is a list of
        // identifiers. An empty calendars list produces an empty array there.
        val post: Map<String, Any> = mapOf(
            Pair(
                "data",
                mapOf(
                    Pair("type", "calendar.events"),
                    Pair(
                        "attributes",
                        mutableMapOf(
                            "title" to title
                        ).apply {
                            // A null description leaves the body key out entirely instead of
                            // sending a JSON null.
                            description?.let {
                                put(
                                    "body",
                                    it
                                )
                            }
                            put("date", date)
                            put("title", title)
                        }
                    ),
                    Pair(
                        "relationships",
                        mapOf(
                            Pair(
                                "calendars",
                                mapOf(
                                    Pair(
                                        "data",
                                        calendars.map {
                                            // Each calendar becomes a resource identifier built
                                            // from its own id and type, one entry per calendar in
                                            // the given order.
                                            mapOf(
                                                Pair(
                                                    "id",
                                                    it.id
                                                ),
                                                Pair(
                                                    "type",
                                                    it.type
                                                )
                                            )
                                        }
                                    )
                                )
                            )
                        )
                    )
                )
            )
        )
        // This is the JSON:API media type, sent as the request body's content type.
        val mediaType = "application/vnd.api+json".toMediaType()
        // JSONObject converts the nested maps into JSON objects and the mapped list into a JSON
        // array before the whole document is serialized to a string.
        val body: okhttp3.RequestBody = JSONObject(post).toString().toRequestBody(
            mediaType
        )

        val callbackRequest = object : RequestCallback() {
            override fun onSuccess(string: String) {
                // The created event in the response is parsed the same way as in getCalendarEvent
                // and handed to the callback.
                val document = backend
                    .moshi
                    .adapter(Document::class.java)
                    .fromJson(string)
                val objectDocument = document!!.asObjectDocument<ResourceIdentifier>()

                callback.onSuccess(
                    objectDocument.get() as CalendarEvent
                )
            }

            // Client errors from the create request reach the caller only as onFailure, without
            // status or body.
            override fun onClientError(status: Int?, string: String) {
                callback.onFailure()
            }

            override fun onFailure(activity: Activity, exception: Exception) {
                callback.onFailure()
            }
        }
        backend.postRequest(
            builder.build().toString(),
            body,
            callbackRequest
        )
    }

    private fun patchCalendarEvent(
        eventId: String,
        eventURL: String,
        title: String,
        description: String?,
        date: String,
        calendars: ArrayList<Calendar>,
        callback: PatchCalendarEventCallback
    ) {
        // Unlike getCalendarEvent, the URL here is used as given. A string that is not an absolute
        // URL yields null, and the method returns without calling the callback.
        val url = eventURL.toHttpUrlOrNull()
        url ?: return
        val builder = url.newBuilder() ?: return

        // The document matches the create body except that data also carries the event's id, which
        // identifies the resource being changed.
        val post: Map<String, Any> = mapOf(
            Pair(
                "data",
                mapOf(
                    Pair("id", eventId),
                    Pair("type", "calendar.events"),
                    Pair(
                        "attributes",
                        mutableMapOf(
                            "title" to title
                        ).apply {
                            // As on create, a null description omits body, so the request carries
                            // no body attribute at all.
                            description?.let {
                                put(
                                    "body",
                                    it
                                )
                            }
                            put("date", date)
                            put("title", title)
                        }
                    ),
                    Pair(
                        "relationships",
                        mapOf(
                            Pair(
                                "calendars",
                                mapOf(
                                    Pair(
                                        "data",
                                        calendars.map {
                                            mapOf(
                                                Pair(
                                                    "id",
                                                    it.id
                                                ),
                                                Pair(
                                                    "type",
                                                    it.type
                                                )
                                            )
                                        }
                                    )
                                )
                            )
                        )
                    )
                )
            )
        )
        // The update is sent with the same JSON:API media type as the create request.
        val mediaType = "application/vnd.api+json".toMediaType()
        val body: okhttp3.RequestBody = JSONObject(post).toString().toRequestBody(
            mediaType
        )

        val callbackRequest = object : RequestCallback() {
            // The response body is ignored. Success means only that the server accepted the
            // update, and the caller must reload to see the result.
            override fun onSuccess(body: String) {
                callback.onSuccess()
            }

            override fun onClientError(
                status: Int?,
                body: String
            ) {
                callback.onFailure()
            }

            override fun onFailure(
                activity: Activity,
                exception: Exception
            ) {
                callback.onFailure()
            }
        }
        backend.patchRequest(
            builder.build().toString(),
            body,
            callbackRequest
        )
    }

    /**
     * Creates an event and then reloads the full event list. The event returned by the create
     * request is not passed on; the caller receives the freshly fetched, date-sorted list instead.
     */
    fun createEventAndFetch(
        title: String,
        description: String?,
        date: String,
        calendars: ArrayList<Calendar>,
        callback: CalendarEventsCallback
    ) {
        val createEventCallback = object :
            CreateCalendarEventCallback {
            override fun onSuccess(
                calendarEvent: CalendarEvent
            ) {
                // The reload goes through getCalendarEvents, which silently stops if no user is
                // logged in by then, so this chain may end without any callback.
                getCalendarEvents(
                    object : CalendarEventsCallback {
                        override fun onSuccess(
                            calendarEvents: ArrayList<CalendarEvent>
                        ) {
                            callback.onSuccess(calendarEvents)
                        }

                        override fun onFailure() {
                            callback.onFailure()
                        }
                    }
                )
            }

            // A failed create skips the reload and reports onFailure directly.
            override fun onFailure() {
                callback.onFailure()
            }
        }
        createCalendarEvent(
            title,
            description,
            date,
            calendars,
            createEventCallback
        )
    }

    /**
     * Updates an event and then reloads the whole event list. The caller gets either the reloaded
     * list or a single onFailure from whichever step failed.
     */
    fun patchEventAndFetch(
        eventId: String,
        eventURL: String,
        title: String,
        description: String?,
        date: String,
        calendars: ArrayList<Calendar>,
        callback: CalendarEventsCallback
    ) {
        val createEventCallback = object :
            PatchCalendarEventCallback {
            override fun onSuccess() {
                // The reload starts only after the PATCH succeeds, so the list fetched here
                // already includes the update.
                getCalendarEvents(
                    object : CalendarEventsCallback {
                        override fun onSuccess(
                            calendarEvents: ArrayList<CalendarEvent>
                        ) {
                            callback.onSuccess(calendarEvents)
                        }

                        override fun onFailure() {
                            callback.onFailure()
                        }
                    }
                )
            }

            // A failed update skips the reload and reports onFailure directly.
            override fun onFailure() {
                callback.onFailure()
            }
        }
        patchCalendarEvent(
            eventId,
            eventURL,
            title,
            description,
            date,
            calendars,
            createEventCallback
        )
    }

    /**
     * Sends a DELETE to the full event URL. As in patchCalendarEvent, an unparsable URL makes the
     * method return without calling the callback.
     */
    private fun deleteEvent(
        eventURL: String,
        callback: DeleteCalendarEventCallback
    ) {
        val url = eventURL.toHttpUrlOrNull()
        url ?: return
        val builder = url.newBuilder() ?: return

        val callbackRequest = object : RequestCallback() {
            // Any success response counts as deleted, and its body is not read.
            override fun onSuccess(string: String) {
                callback.onSuccess()
            }

            override fun onClientError(status: Int?, string: String) {
                callback.onFailure()
            }

            override fun onFailure(activity: Activity, exception: Exception) {
                callback.onFailure()
            }
        }
        backend.deleteRequest(builder.build().toString(), callbackRequest)
    }

    /**
     * Deletes an event and then reloads the event list, so the caller's list no longer contains
     * the removed event.
     */
    fun deleteEventAndFetchEvents(
        eventURL: String,
        callback: CalendarEventsCallback
    ) {
        val deleteEventCallback = object :
            DeleteCalendarEventCallback {
            override fun onSuccess() {
                // Only a successful delete triggers the reload. The resulting sorted list, or a
                // failure from either step, goes to the caller.
                getCalendarEvents(
                    object : CalendarEventsCallback {
                        override fun onSuccess(
                            calendarEvents: ArrayList<CalendarEvent>
                        ) {
                            callback.onSuccess(calendarEvents)
                        }

                        override fun onFailure() {
                            callback.onFailure()
                        }
                    }
                )
            }

            override fun onFailure() {
                callback.onFailure()
            }
        }
        deleteEvent(eventURL, deleteEventCallback)
    }

    /**
     * Loads all calendars and then the single event at eventURL, which is a path like the one
     * getCalendarEvent expects. Calendars are fetched first, so the event can be shown together
     * with the calendars it may belong to.
     */
    fun getEventFromPush(
        eventURL: String,
        callback: CalendarEventPushCallback
    ) {
        SybevexUser.loggedInUser ?: return

        val callbackCalendars = object :
            CalendarsCallback {
            override fun onSuccess(calendars: ArrayList<Calendar>) {
                getCalendarEvent(
                    eventURL,
                    object : CalendarEventCallback {
                        override fun onSuccess(calendarEvent: CalendarEvent) {
                            // Calendars and the event are delivered together in one call. A
                            // failure in either request ends the chain with one onFailure.
                            callback.onSuccess(calendars, calendarEvent)
                        }

                        override fun onFailure() {
                            callback.onFailure()
                        }
                    }
                )
            }

            override fun onFailure() {
                callback.onFailure()
            }
        }
        getCalendars(callbackCalendars)
    }
}
