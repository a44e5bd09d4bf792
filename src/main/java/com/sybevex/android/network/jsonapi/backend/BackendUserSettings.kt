/*
 * Fetches user settings with a GET to a fixed endpoint that takes no parameters. The JSON:API
 * reply is parsed into a Document and handed to the callback as an object document of
 * UserSettings. Client errors go back with their status and body.
 */
package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.SybevexActivity
import com.sybevex.android.network.jsonapi.models.user.UserSettings
import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ObjectDocument
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class BackendUserSettings(activity: SybevexActivity) {
    /**
     * The backend
     */
    private var backend: Backend = Backend(activity, false)

    /**
     * Get the user settings
     * @param callback The callback
     */
    fun getUserSettings(callback: JSONAPICallbackObject<UserSettings>) {
        // Build the URL
        val builder = "https://backend.example/api/user/v1/settings".toHttpUrlOrNull()?.newBuilder() ?: return

        // Call back end
        backend.getRequest(builder.build().toString(), object : RequestCallback() {
            @Throws(Exception::class)
            override fun onSuccess(body: String) {
                // The cast throws if the body parses to null, so the callback's onSuccess is then
                // not called.
                val doc = backend.moshi.adapter(Document::class.java).fromJson(body) as Document
                val objDoc: ObjectDocument<UserSettings> = doc.asObjectDocument()
                callback.onSuccess(objDoc)
            }

            @Throws(Exception::class)
            override fun onClientError(status: Int?, body: String) {
                callback.onClientError(status, body)
            }
        })
    }
}
