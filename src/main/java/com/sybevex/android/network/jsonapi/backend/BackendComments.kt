package com.sybevex.android.network.jsonapi.backend

import android.app.Activity

import com.sybevex.android.SybevexActivity
import com.sybevex.android.network.jsonapi.models.feed.Comment

import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ObjectDocument

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Sends feed comment requests through a Backend built with false as its second argument. Results
 * arrive only through the CallbackObject passed to each call.
 */
class BackendComments(activity: SybevexActivity) {

    // What interface for the backend are we using?
    private var backend: Backend

    //--------------------------------------------------
    // Initialize
    //--------------------------------------------------
    init {
// Supply the activity calling this
        backend = Backend(activity, false)
    }

    //--------------------------------------------------
    // Create a comment
    //--------------------------------------------------
    fun createComment(
        text: String,
        parseObjectId: String,
        callback: CallbackObject<Comment>
    ) {
        // This is where the new comment is going to be created
        var url = "https://backend.example/api/feed/v1/parse-posts/${parseObjectId}/comments"
        // Split the URL up
        val httpUrl = url.toHttpUrlOrNull()?.newBuilder() ?: return

        // The body follows the JSON:API shape {"data": {"attributes": {"comment": text}, "type":
        // "feed.photo-comments"}}. JSONObject serializes the nested maps, so text is escaped as a
        // JSON string.
        var jsonBody = mapOf<String, Any>("data" to
                mapOf<String,Any>( "attributes" to
                        mapOf("comment" to text), "type" to "feed.photo-comments"))

        // Create the mime type of the data to send
        val mediaType = "application/vnd.api+json".toMediaType()
        // Create request body
        val requestBody = JSONObject(jsonBody).toString().toRequestBody(mediaType)

        // Send the request
        backend.postRequest(
            httpUrl.build().toString(),
            requestBody,
            object : RequestCallback() {
                override fun onSuccess(body: String) {

                    // Parse as JSONAPI
                    val document : ObjectDocument<Comment> = backend.moshi.adapter(Document::class.java).fromJson(body)!!.asObjectDocument()
                    // Only the document's primary resource goes to the caller.
                    callback.onSuccess(document.get())
                }

                // Client error
                override fun onClientError(status: Int?, body: String) {

                    // The status and body are dropped, so callers learn only that the call failed.
                    callback.onFailure()
                }

                // Failure
                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure()
                }
            })
    }
}
