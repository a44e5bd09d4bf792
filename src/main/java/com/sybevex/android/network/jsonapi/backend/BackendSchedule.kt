/*
 * Wraps the schedule endpoints of a JSON:API backend: reads the schedule start, dates, date pages,
 * a child, a child schedule and school open hours, and creates, edits or deletes schedules,
 * messages and date presence. Every method parses its URL with OkHttp, hands the request to the
 * shared Backend and turns Backend's RequestCallback into a caller callback. Reads decode the body
 * with Backend's moshi into a jsonapi2 Document and pass on its resource. Writes build a nested
 * map, serialise it with JSONObject as an application/vnd.api+json body and, on a client error,
 * take the code and detail of the first JSON:API error out of the body with Gson.
 */
package com.sybevex.android.network.jsonapi.backend

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.sybevex.android.SybevexActivity
import com.sybevex.android.network.jsonapi.models.schedule.ChildSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleStart
import com.sybevex.android.network.jsonapi.models.schedule.SchoolRegularOpenHours
import com.sybevex.android.network.jsonapi.models.schedule.Weekday
import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ObjectDocument
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Calls return at once; each result reaches the caller only through the callback passed in.
 * Methods share no state apart from the one Backend, so they can be called in any order.
 */
class BackendSchedule(activity: SybevexActivity) {

    /**
     * Every request in the class goes through this instance, and its moshi is also what decodes
     * the JSON:API response documents.
     */
    private var backend: Backend = Backend(activity, false)

    /**
     * Fetches the fixed schedule endpoint and gives the caller the whole ObjectDocument, not only
     * its resource, so links and metadata stay available.
     */
    fun getScheduleStart(callback: JSONAPICallbackObject<ScheduleStart>) {
        "https://backend.schedule.example/api/schedule/v1/schedule".toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {
                val remoteURL            = it.build().toString()
                backend.getRequest(remoteURL, object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        try {
                            // The body is decoded with the generic Document adapter and then
                            // viewed as a single-resource document; any exception from decoding or
                            // that view ends up in the catch below.
                            val currentDocument: ObjectDocument<ScheduleStart> = backend.moshi.adapter(Document::class.java).fromJson(body).asObjectDocument()
                            callback.onSuccess(currentDocument)

                        } catch (e: Exception) {
                            // Here the exception is only logged and printed; the callback gets no
                            // call for it.
                            Log.d(SybevexActivity.TAG, "Exception ${e}")
                            e.printStackTrace()
                        }
                    }
                    // A client error passes the status and raw body through unchanged, while a
                    // transport failure reaches the caller without details.
                    override fun onClientError(status: Int?, body: String) { callback.onClientError(status, body) }
                    override fun onFailure(context: Activity, e: Exception) { callback.onFailure() }
                })
            }
        }
    }

    /**
     * Loads one date resource and hands it over together with its messagesURL(). Both a missing
     * resource and any error become the no-argument onFailure.
     */
    fun getDate(url: String, callback: CallbackDate<ScheduleDate>) {
        url.toHttpUrlOrNull()?.let {
            // Rebuilding through newBuilder().build() gives the parsed URL's canonical string,
            // which is what Backend receives instead of the caller's raw text.
            it.newBuilder()?.let {
                val remoteURL            = it.build().toString()
                backend.getRequest(remoteURL, object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        try {
                            val currentDocument: ObjectDocument<ScheduleDate> = backend.moshi.adapter(Document::class.java).fromJson(body).asObjectDocument()

                            // get() gives the document's primary resource, or null when the
                            // response carries none; that null case is reported as a failure.
                            val date = currentDocument.get()
                            if (date != null) {
                                callback.onSuccess(date, date.messagesURL())
                            }
                            else {
                                callback.onFailure()
                            }

                        } catch (e: Exception) {
                            Log.d(SybevexActivity.TAG, "Exception ${e}")
                            e.printStackTrace()
                            // A decoding exception is reported to the caller the same way as a
                            // missing resource, so the caller cannot tell the two apart.
                            callback.onFailure()
                        }
                    }
                    // The status and body are dropped; the caller only learns that the request
                    // failed.
                    override fun onClientError(status: Int?, body: String) {
                        callback.onFailure()
                    }
                    override fun onFailure(context: Activity, e: Exception) { callback.onFailure() }
                })
            }
        }
    }

    /**
     * Sends a DELETE to the schedule URL. Success needs no response body; a client error is turned
     * into an error code and message.
     */
    fun deleteSchedule(url: String, callback: CallbackPost) {
        url.toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {
                val remoteURL            = it.build().toString()
                backend.deleteRequest(remoteURL, object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        callback.onSuccess()
                    }
                    override fun onClientError(status: Int?, body: String) {
                        // Gson reads the error body as Map<String, Any?>, which turns JSON arrays
                        // into ArrayList and JSON objects into LinkedTreeMap; the casts below
                        // depend on those types.
                        val resultMap = Gson().fromJson<Map<String, Any?>>(body, object : TypeToken<Map<String, Any?>>() {}.type)

                        // Traced: a body of {"errors":[{"code":"C1","detail":"D1"}]} gives
                        // errorCode "C1" here and errorMessage "D1" below. A missing "errors" key
                        // or a value of another type makes the safe casts return null.
                        val errorCode = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("code") as? String
                        val errorMessage = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("detail") as? String

                        callback.onFailure(errorCode, errorMessage)
                    }
                    override fun onFailure(context: Activity, e: Exception) {
                        // A failure with no usable response reports (null, null), so a null code
                        // means either this case or an error body without a code.
                        callback.onFailure(null, null)
                    }
                })
            }
        }
    }

    /**
     * Changes a message's text by sending a PATCH whose body carries only the new text under
     * data.attributes.message.
     */
    fun editMessage(url: String, text: String, callback: CallbackPost) {
        url.toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {
                val remoteURL            = it.build().toString()

                // With text "Hi" this serialises to {"data":{"attributes":{"message":"Hi"}}}; no
                // id or type is sent, so the target is given only by the URL.
                val messageData = mapOf(
                    "data" to mapOf(
                        "attributes" to mapOf(
                            "message" to text
                        )
                    )
                )

                // Declares the JSON:API media type for the request body.
                val JSON = "application/vnd.api+json".toMediaType()
                // JSONObject converts the nested Kotlin maps into nested JSON objects, and
                // toString gives the text sent as the body.
                val requestBody = JSONObject(messageData).toString().toRequestBody(JSON)

                backend.patchRequest(remoteURL, requestBody, object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        callback.onSuccess()
                    }
                    // Client errors are decoded the same way as in deleteSchedule: code and detail
                    // come from the first entry of "errors".
                    override fun onClientError(status: Int?, body: String) {
                        val resultMap = Gson().fromJson<Map<String, Any?>>(body, object : TypeToken<Map<String, Any?>>() {}.type)

                        val errorCode = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("code") as? String
                        val errorMessage = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("detail") as? String

                        callback.onFailure(errorCode, errorMessage)
                    }
                    override fun onFailure(context: Activity, e: Exception) {
                        callback.onFailure(null, null)
                    }
                })
            }
        }
    }

    /**
     * Deletes a message with a DELETE request and reports the result through the CallbackPost
     * methods.
     */
    fun deleteMessage(url: String, callback: CallbackPost) {
        url.toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {
                val remoteURL            = it.build().toString()

                val JSON = "application/vnd.api+json".toMediaType()

                // deleteRequest takes no body, so the only thing sent besides the method is the
                // URL.
                backend.deleteRequest(remoteURL, object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        callback.onSuccess()
                    }
                    // A failing delete is decoded like the other writes, from the first error's
                    // code and detail.
                    override fun onClientError(status: Int?, body: String) {
                        val resultMap = Gson().fromJson<Map<String, Any?>>(body, object : TypeToken<Map<String, Any?>>() {}.type)

                        val errorCode = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("code") as? String
                        val errorMessage = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("detail") as? String

                        callback.onFailure(errorCode, errorMessage)
                    }
                    override fun onFailure(context: Activity, e: Exception) {
                        callback.onFailure(null, null)
                    }
                })
            }
        }
    }

    /**
     * Builds the same body shape as editMessage and also sends it with patchRequest; the two
     * methods differ only in which URL the caller passes.
     */
    fun createMessage(url: String, message: String, callback: CallbackPost) {
        url.toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {
                val remoteURL            = it.build().toString()

                val messageData = mapOf(
                    "data" to mapOf(
                        "attributes" to mapOf(
                            "message" to message
                        )
                    )
                )

                val JSON = "application/vnd.api+json".toMediaType()
                val requestBody = JSONObject(messageData).toString().toRequestBody(JSON)

                // The request is a PATCH, not a POST, so the endpoint at url must take the message
                // through PATCH.
                backend.patchRequest(remoteURL, requestBody, object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        callback.onSuccess()
                    }
                    override fun onClientError(status: Int?, body: String) {
                        val resultMap = Gson().fromJson<Map<String, Any?>>(body, object : TypeToken<Map<String, Any?>>() {}.type)

                        val errorCode = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("code") as? String
                        val errorMessage = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("detail") as? String

                        callback.onFailure(errorCode, errorMessage)
                    }
                    override fun onFailure(context: Activity, e: Exception) {
                        callback.onFailure(null, null)
                    }
                })
            }
        }
    }

    /**
     * Builds a schedule resource and sends a POST when scheduleId is null, or a PATCH carrying
     * that id otherwise. The attributes hold either a week list or a start and end date, plus
     * weekdays and, only when true, allowChanges.
     */
    fun createSchedule(type: String, scheduleId: String?, allowChanges: Boolean, url: String, startDate: LocalDate?, endDate: LocalDate?, weeks: ArrayList<Int>, weekdays: ArrayList<Weekday>, callback: CallbackPost) {
        url.toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {

                val remoteURL            = it.build().toString()

                // Each Weekday supplies its own JSON form; the nulls this can produce are filtered
                // out when the list is stored below.
                val weekdaysArray = weekdays.map {
                    it.toJSONRepresentation()
                }

                val attributesData = mutableMapOf<String, Any>().apply {
                    // weeks and the date range exclude each other: a non-empty weeks list is sent
                    // and both dates are ignored, while an empty list sends only whichever dates
                    // are non-null.
                    if (weeks.count() > 0) {
                        this["weeks"] = weeks
                    }
                    else {
                        // "yyyy-M-d" does not pad: month 3 and day 5 are written as "3" and "5",
                        // not "03" and "05".
                        val dateFormat = DateTimeFormatter.ofPattern("yyyy-M-d")

                        // A null date leaves its key out of the attributes entirely instead of
                        // sending a JSON null.
                        startDate?.format(dateFormat)?.let {
                            this["startDate"] = it
                        }
                        endDate?.format(dateFormat)?.let {
                            this["endDate"] = it
                        }
                    }
                    // "weekdays" is always sent, as an empty array when no weekday has a JSON
                    // form.
                    this["weekdays"] = weekdaysArray.filterNotNull()
                    // A false value is omitted instead of sent, so the body can only ever say true
                    // for allowChanges.
                    if (allowChanges) {
                        this["allowChanges"] = allowChanges
                    }
                }

                // Mutable so the id can be added below for an update.
                val scheduleData : MutableMap<String, Any> = mutableMapOf(
                    "type" to type,
                    "attributes" to attributesData
                )

                // The id appears only when an existing schedule is being updated; a new schedule
                // is posted without one.
                scheduleId?.let {
                    scheduleData["id"] = it
                }

                val postData = mapOf(
                    "data" to scheduleData
                )

                val JSON = "application/vnd.api+json".toMediaType()
                val requestBody = JSONObject(postData).toString().toRequestBody(JSON)

                // The presence of scheduleId is the only thing that chooses between creating
                // (POST) and updating (PATCH); both use the same URL and body apart from the id.
                if (scheduleId == null) {
                    backend.postRequest(remoteURL, requestBody, object : RequestCallback() {
                        override fun onSuccess(body: String) {
                            callback.onSuccess()
                        }
                        override fun onClientError(status: Int?, body: String) {
                            val resultMap = Gson().fromJson<Map<String, Any?>>(body, object : TypeToken<Map<String, Any?>>() {}.type)

                            // The code is read first because it decides which key holds the
                            // message.
                            val errorCode = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("code") as? String

                            // A locked schedule that can still be changed carries its message under another key
                            val detailMessage = if (errorCode == "LockedScheduleCanFix") "allowChangeMessage" else "detail"
                            val errorMessage = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get(detailMessage) as? String

                            callback.onFailure(errorCode, errorMessage)
                        }
                        // Transport failures report (null, null) in both branches.
                        override fun onFailure(context: Activity, e: Exception) {
                            callback.onFailure(null, null)
                        }
                    })
                }
                else {
                    // The update branch decodes its errors exactly as the POST branch does,
                    // including the LockedScheduleCanFix case.
                    backend.patchRequest(remoteURL, requestBody, object : RequestCallback() {
                        override fun onSuccess(body: String) {
                            callback.onSuccess()
                        }
                        override fun onClientError(status: Int?, body: String) {
                            val resultMap = Gson().fromJson<Map<String, Any?>>(body, object : TypeToken<Map<String, Any?>>() {}.type)

                            val errorCode = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("code") as? String

                            // A locked schedule that can still be changed carries its message under another key
                            val detailMessage = if (errorCode == "LockedScheduleCanFix") "allowChangeMessage" else "detail"
                            val errorMessage = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get(detailMessage) as? String

                            callback.onFailure(errorCode, errorMessage)
                        }
                        override fun onFailure(context: Activity, e: Exception) {
                            callback.onFailure(null, null)
                        }
                    })
                }
            }
        }
    }

    /**
     * Loads a child resource. childURL is appended directly after a fixed scheme and host, so it
     * must be a path starting with a slash, such as "/children/7"; a full URL would produce an
     * invalid string and no request.
     */
    fun getChild(childURL: String, callback: CallbackChild) {
        "https://backend.schedule.example${childURL}".toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {
                backend.getRequest(it.build().toString(), object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        try {
                            // Decoded like the other reads; a null resource and any exception both
                            // end in onFailure.
                            val currentDocument: ObjectDocument<ScheduleChild> = backend.moshi.adapter(Document::class.java).fromJson(body).asObjectDocument()
                            val child = currentDocument.get()

                            if (child != null) {
                                callback.onSuccess(child)
                            }
                            else {
                                callback.onFailure()
                            }
                        } catch (e: Exception) {
                            Log.d(SybevexActivity.TAG, "Exception ${e}")
                            e.printStackTrace()
                            callback.onFailure()
                        }
                    }
                    // Client errors and transport failures are both reduced to the no-argument
                    // onFailure.
                    override fun onClientError(status: Int?, body: String) { callback.onFailure() }
                    override fun onFailure(context: Activity, e: Exception) { callback.onFailure() }
                })
            }
        }
    }

    /**
     * Loads one child schedule from the given URL and passes its resource to onSuccess, or calls
     * onFailure for a missing resource, a decoding exception, a client error or a transport
     * failure.
     */
    fun getChildSchedule(schedulesURL: String, callback: CallbackObject<ChildSchedule>) {
        schedulesURL.toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {
                backend.getRequest(it.build().toString(), object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        try {
                            val currentDocument: ObjectDocument<ChildSchedule> = backend.moshi.adapter(Document::class.java).fromJson(body).asObjectDocument()
                            // Null when the document has no primary resource.
                            val schedule = currentDocument.get()

                            if (schedule != null) {
                                callback.onSuccess(schedule)
                            }
                            else {
                                callback.onFailure()
                            }
                        } catch (e: Exception) {
                            Log.d(SybevexActivity.TAG, "Exception ${e}")
                            e.printStackTrace()
                            callback.onFailure()
                        }
                    }
                    override fun onClientError(status: Int?, body: String) { callback.onFailure() }
                    override fun onFailure(context: Activity, e: Exception) { callback.onFailure() }
                })
            }
        }
    }

    /**
     * Loads the school's regular open hours and reports them the same way as getChildSchedule: the
     * resource on success, otherwise the no-argument onFailure.
     */
    fun getSchoolOpenHours(schoolOpenHoursURL: String, callback: CallbackObject<SchoolRegularOpenHours>) {
        schoolOpenHoursURL.toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {
                backend.getRequest(it.build().toString(), object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        try {
                            val currentDocument: ObjectDocument<SchoolRegularOpenHours> = backend.moshi.adapter(Document::class.java).fromJson(body).asObjectDocument()
                            // Null when the document has no primary resource; that case is
                            // reported as a failure.
                            val hours = currentDocument.get()

                            if (hours != null) {
                                callback.onSuccess(hours)
                            }
                            else {
                                callback.onFailure()
                            }
                        } catch (e: Exception) {
                            Log.d(SybevexActivity.TAG, "Exception ${e}")
                            e.printStackTrace()
                            callback.onFailure()
                        }
                    }
                    override fun onClientError(status: Int?, body: String) { callback.onFailure() }
                    override fun onFailure(context: Activity, e: Exception) { callback.onFailure() }
                })
            }
        }
    }

    /**
     * Loads one page of dates. The caller gets this page's list and the next-page link, and can
     * request that link with another call to getDates.
     */
    fun getDates(datesURL: String, callback: CallbackDates<ScheduleDate>) {
        datesURL.toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {
                backend.getRequest(it.build().toString(), object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        try {
                            // Here the body is viewed as a document whose data is an array of
                            // ScheduleDate resources.
                            val currentDocument: ArrayDocument<ScheduleDate> = backend.moshi.adapter(Document::class.java).fromJson(body).asArrayDocument()
                            // Copies the document's resources into a List, which is then copied
                            // again into the ArrayList the callback expects.
                            val dates = currentDocument.map {
                                it
                            }

                            // The value from Backend.getNextLink over the document links is handed
                            // to the caller together with this page's dates; null on the last page.
                            val nextLink: String? = Backend.getNextLink(currentDocument.links)
                            callback.onSuccess(ArrayList(dates), nextLink)
                        } catch (e: Exception) {
                            Log.d(SybevexActivity.TAG, "Exception ${e}")
                            e.printStackTrace()
                            callback.onFailure()
                        }
                    }
                    override fun onClientError(status: Int?, body: String) { callback.onFailure() }
                    override fun onFailure(context: Activity, e: Exception) { callback.onFailure() }
                })
            }
        }
    }

    /**
     * Sets a child's presence on one date by sending a PATCH with the date's id, the type "dates"
     * and a childPresence attribute.
     */
    fun updateDate(dateId: String, dateURL: String, childPresenceType: String, startTime: String?, endTime: String?, callback: CallbackPost) {
        dateURL.toHttpUrlOrNull()?.let {
            it.newBuilder()?.let {

                val remoteURL            = it.build().toString()

                // Starts empty, so a childPresenceType other than "absent" or "scheduled" sends
                // childPresence as an empty object.
                val childPresenceData: MutableMap<String, Any> = mutableMapOf()
                // "absent" sends only {"type":"absent"}; "scheduled" with start "08:00" and a null
                // end sends {"type":"scheduled","startTime":"08:00"}, because null times are left
                // out.
                if (childPresenceType == "absent") {
                    childPresenceData["type"] = "absent"
                }
                else if (childPresenceType == "scheduled") {
                    childPresenceData["type"] = "scheduled"

                    startTime?.let {
                        childPresenceData["startTime"] = it
                    }
                    endTime?.let {
                        childPresenceData["endTime"] = it
                    }
                }

                // Unlike the message bodies, this one names the resource by id and type as well as
                // through the URL.
                val postData = mapOf(
                    "data" to mapOf(
                        "id" to dateId,
                        "type" to "dates",
                        "attributes" to mapOf(
                            "childPresence" to childPresenceData
                        )
                    )
                )

                val JSON = "application/vnd.api+json".toMediaType()
                val requestBody = JSONObject(postData).toString().toRequestBody(JSON)

                backend.patchRequest(remoteURL, requestBody, object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        callback.onSuccess()
                    }
                    // Errors are decoded from the first "errors" entry's code and detail, as in
                    // the other writes.
                    override fun onClientError(status: Int?, body: String) {
                        val resultMap = Gson().fromJson<Map<String, Any?>>(body, object : TypeToken<Map<String, Any?>>() {}.type)

                        val errorCode = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("code") as? String
                        val errorMessage = (((resultMap["errors"] as? ArrayList<Any?>)?.first()) as? LinkedTreeMap<String, Any?>)?.get("detail") as? String

                        callback.onFailure(errorCode, errorMessage)
                    }
                    override fun onFailure(context: Activity, e: Exception) {
                        callback.onFailure(null, null)
                    }
                })
            }
        }
    }

}
