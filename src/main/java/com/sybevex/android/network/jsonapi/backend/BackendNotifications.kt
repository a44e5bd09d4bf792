/*
 * Loads pages of the logged-in user's notifications from the backend and marks notifications read
 * with a PATCH. The no-argument getNotifications fetches the first page, stores the items, the
 * next-page link and the unread count in DataStore, and posts an unread-count update through
 * Notify. The overload that takes a URL does the request and parsing for any page and returns
 * results through CallbackNotifications, so a later page can be fetched by passing the stored next
 * URL. Each method returns without calling back when no user is logged in, and the methods that
 * take a URL do the same when it is null or fails to parse.
 */
package com.sybevex.android.network.jsonapi.backend

import android.app.Activity
import android.util.Log

import com.sybevex.android.SybevexActivity
import com.sybevex.android.extra.DataStore
import com.sybevex.android.extra.KeyValue
import com.sybevex.android.extra.Notify
import com.sybevex.android.extra.model.SybevexUser
import com.sybevex.android.network.jsonapi.models.notifications.Notification

import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.Document

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class BackendNotifications(val activity: SybevexActivity) {

    // What interface for the backend are we using?
    private var backend: Backend

    //--------------------------------------------------
    // Initialize
    //--------------------------------------------------
    init {
        // Supply the activity calling this
        backend = Backend(activity, true)
    }

    //--------------------------------------------------
    // Get first notifications page
    //--------------------------------------------------
    fun getNotifications() {

        // User must be logged in
        if (SybevexUser.loggedInUser == null ) return

        // Request the first page
        getNotifications(
            "https://backend.example/api/notifications/v1/notifications",
            object : CallbackNotifications<Notification> {

                // The stored list is replaced, not appended to, so each call resets DataStore to
                // the first page.
                override fun onSuccess(objects: ArrayList<Notification>, nextURL: String?, unread : Int?)
                {
                    // Store the result to the DataStore
                    DataStore.notifications = objects
                    // A null link, meaning no further page, is stored as is; passing it to the URL
                    // overload later makes that call return without a request.
                    DataStore.notificationsNextURL = nextURL
                    // A missing unread count is stored as 0, while the Notify payload below still
                    // carries the raw value, which may be null.
                    DataStore.unreadNotifications = unread ?: 0

                    // Post to the notifications system that the unread notifications data has been updated
                    Notify.notify(activity, "MAIN_ADD_UNREAD", KeyValue.create("UNREAD_NOTIFICATIONS_UPDATED", unread ))
                }

                // Failure
                override fun onFailure() {
                }
            })
    }

    //--------------------------------------------------
    // Get notifications
    //--------------------------------------------------
    fun getNotifications(
        url : String?,
        callback: CallbackNotifications<Notification>) {

        // User must be logged in
        if (SybevexUser.loggedInUser == null ) return

        // URL must be supplied
        if ( url == null ) return

        // Split the URL up
        val httpUrl = url.toHttpUrlOrNull()?.newBuilder() ?: return

        // Send the request
        backend.getRequest(
            httpUrl.build().toString(),
            object : RequestCallback() {
                override fun onSuccess(body: String) {

                    // Any exception while parsing, including the non-null assertion on a body that
                    // parses to null, ends in callback.onFailure rather than leaving onSuccess.
                    try {

                        // Parse as JSONAPI
                        val document: ArrayDocument<Notification> = backend.moshi.adapter(Document::class.java).fromJson(body)!!.asArrayDocument()


                        // The document's resources are copied into an ArrayList because that is
                        // the type the callback takes.
                        var array: ArrayList<Notification> = ArrayList()

                        // Collect all the objects
                        document.forEach {
                            array.add(it)
                        }

                        // The next-page link comes from the document's links and the unread count
                        // from its meta; either may be null, as the first-page callback allows
                        // for.
                        var nextURL = Backend.getNextLink(document.links)

                        var unreadNotifications  =
                            Backend.getUnreadNotifications(document.meta)

                        callback.onSuccess(array, nextURL, unreadNotifications)


                    } catch ( ex: Exception ) {

                        Log.d(SybevexActivity.TAG, "Exception " + ex )
                        ex.printStackTrace()

                        callback.onFailure()
                    }
                }

                // Client error
                override fun onClientError(status: Int?, body: String) {

                    callback.onFailure()
                }

                // Failure
                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure()
                }
            })
    }

    //--------------------------------------------------
    // Mark notification as read
    //--------------------------------------------------
    fun markNotificationsRead(notificationURL: String, callback: CallbackMarkNotificationRead) {

        // User must be logged in
        if (SybevexUser.loggedInUser == null) return

        // Split up the URL
        val httpUrl = notificationURL
            .toHttpUrlOrNull()
            ?.newBuilder() ?: return

        // The body carries readUntil set to true with no resource type or id, so notificationURL
        // alone decides what is marked read.
        var jsonBody = mapOf("data" to
                mapOf("attributes" to
                        mapOf("readUntil" to true)))

        // Create the mime type of the data to send
        val mediaType = "application/vnd.api+json".toMediaType()
        // Create request body
        val requestBody = JSONObject(jsonBody).toString().toRequestBody(mediaType)

        // Send the request
        backend.patchRequest(
            httpUrl.build().toString(),
            requestBody,
            object : RequestCallback() {
                // The response is read as an array document only for its meta, which gives the new
                // unread count; the notifications in it are not used.
                override fun onSuccess(body: String) {

                    // Parse as JSONAPI
                    val document : ArrayDocument<Notification> = backend.moshi.adapter(Document::class.java).fromJson(body)!!.asArrayDocument()

                    var unreadNotifications  =
                        Backend.getUnreadNotifications(document.meta)

                    callback.onSuccess(unreadNotifications)
                }

                // Client errors and transport failures both report null, so the caller cannot tell
                // them apart.
                override fun onClientError(status: Int?, body: String) {

                    callback.onFailure(null)
                }

                override fun onFailure(context: Activity, e: Exception) {

                    callback.onFailure(null)
                }
            })
    }
}
