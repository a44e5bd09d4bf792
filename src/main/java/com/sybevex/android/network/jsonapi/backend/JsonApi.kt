/*
 * Holds one Moshi instance configured with a JSON:API resource adapter factory for the model
 * classes listed in the init block. It uses that instance to turn Document objects into JSON
 * strings or request bodies, and to parse JSON strings back into Documents. The instance is built
 * once in init and never reassigned, so every method here uses the same registered adapters. Its
 * Document adapter handles both reading and writing, so one registration list serves requests and
 * replies alike.
 */
package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.network.jsonapi.models.Unknown
import com.sybevex.android.network.jsonapi.models.calendar.Calendar
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent
import com.sybevex.android.network.jsonapi.models.feed.Comment
import com.sybevex.android.network.jsonapi.models.feed.CommonUser
import com.sybevex.android.network.jsonapi.models.feed.PostSeenUser
import com.sybevex.android.network.jsonapi.models.foodMenu.FoodMenu
import com.sybevex.android.network.jsonapi.models.invite.Invite
import com.sybevex.android.network.jsonapi.models.invite.InviteUrl
import com.sybevex.android.network.jsonapi.models.login.LoginEmailOptions
import com.sybevex.android.network.jsonapi.models.login.LoginOptions
import com.sybevex.android.network.jsonapi.models.login.LoginProcess
import com.sybevex.android.network.jsonapi.models.login.LoginRequest
import com.sybevex.android.network.jsonapi.models.login.LoginResponse
import com.sybevex.android.network.jsonapi.models.notifications.Notification
import com.sybevex.android.network.jsonapi.models.presence.Child
import com.sybevex.android.network.jsonapi.models.presence.Department
import com.sybevex.android.network.jsonapi.models.presence.Presence
import com.sybevex.android.network.jsonapi.models.presence.Week
import com.sybevex.android.network.jsonapi.models.presence.WeekChildDate
import com.sybevex.android.network.jsonapi.models.schedule.BaseSchedule
import com.sybevex.android.network.jsonapi.models.schedule.ChildSchedule
import com.sybevex.android.network.jsonapi.models.schedule.DeviationSchedule
import com.sybevex.android.network.jsonapi.models.schedule.Message
import com.sybevex.android.network.jsonapi.models.schedule.Relative
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleDate
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleStart
import com.sybevex.android.network.jsonapi.models.schedule.SchoolRegularOpenHours
import com.sybevex.android.network.jsonapi.models.search.User
import com.sybevex.android.network.jsonapi.models.user.UserSettings
import com.squareup.moshi.Moshi
import java.io.IOException
import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ResourceAdapterFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each instance builds its own adapter factory and Moshi in init, so creating many instances
 * repeats that setup.
 */
class JsonApi {
    /**
     * Adapters for different classes
     */
    private val moshi: Moshi

    /**
     * Media type for JSON:API Requests
     */
    private val jsonApiMediaType = "application/vnd.api+json".toMediaType()

    /**
     * Initialise the object
     */
    init {
        // Build adapters for different classes
        val resourceAdapterFactory = ResourceAdapterFactory.builder()
            .add(User::class.java)
            .add(LoginEmailOptions::class.java)
            .add(LoginOptions::class.java)
            .add(LoginResponse::class.java)
            .add(LoginRequest::class.java)
            .add(LoginProcess::class.java)
            .add(UserSettings::class.java)
            .add(ScheduleStart::class.java)
            .add(ScheduleChild::class.java)
            .add(ChildSchedule::class.java)
            .add(BaseSchedule::class.java)
            .add(DeviationSchedule::class.java)
            .add(SchoolRegularOpenHours::class.java)
            .add(ScheduleDate::class.java)
            .add(Message::class.java)
            .add(Relative::class.java)
            .add(Presence::class.java)
            .add(Department::class.java)
            .add(Child::class.java)
            .add(Week::class.java)
            .add(WeekChildDate::class.java)
            .add(Notification::class.java)
            .add(Comment::class.java)
            .add(CommonUser::class.java)
            .add(PostSeenUser::class.java)
            .add(Calendar::class.java)
            .add(CalendarEvent::class.java)
            .add(FoodMenu::class.java)
            .add(InviteUrl::class.java)
            .add(Invite::class.java)
            .add(Unknown::class.java)
            .build()

        /**
         * Build an adapter to read / write objects
         */
        moshi = Moshi.Builder()
            .add(resourceAdapterFactory)
            .build()
    }

    /**
     * Return the moshi object
     * @return The moshi object
     */
    fun getMoshi() : Moshi {
        // Exposes the shared instance so callers can build adapters for types other than Document
        // with the same registered resource classes.
        return moshi
    }

    /**
     * Convert a document object to string
     * @param doc The document object
     * @return The string
     */
    fun toJson(doc: Document) : String {
        // Serialises with the Document adapter into a compact string with no media type attached.
        return moshi.adapter(Document::class.java).toJson(doc)
    }

    /**
     * Convert a document object to request body
     * @param doc The document object
     * @return The request body json
     */
    fun toRequestBody(doc: Document) : RequestBody {
        // Same serialisation as toJson, then wraps the text with the application/vnd.api+json
        // media type, so bodies built here carry the JSON:API content type; OkHttp encodes the
        // text as UTF-8.
        return moshi.adapter(Document::class.java).toJson(doc).toRequestBody(jsonApiMediaType)
    }

    /**
     * Convert a string to a document
     * @param json The json string
     * @return The document
     */
    @Throws(IOException::class)
    fun fromJson(json: String) : Document {
        // Malformed JSON makes Moshi throw. If fromJson returns null, the cast throws rather than
        // returning null, so callers get either a Document or an exception.
        return moshi.adapter(Document::class.java).fromJson(json) as Document
    }
}
