package com.sybevex.android.network.jsonapi.backend

import android.app.Activity

import com.sybevex.android.SybevexActivity
import com.sybevex.android.network.jsonapi.models.invite.Invite
import com.sybevex.android.network.jsonapi.models.invite.InviteUrl

import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ObjectDocument

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Creates and accepts group invites. Both use a Backend built with false as its second argument,
 * and both return without calling back if the URL does not parse.
 */
class BackendInvite(activity: SybevexActivity) {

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
    // Create an invite for a group
    //--------------------------------------------------
    fun create( shareMethod: String, parseObjectId: String, callback: CallbackObject<InviteUrl>) {

        // This is where the new invite is going to be created
        var url = "https://backend.example/api/invites/v1/invites"
        // Split the URL up
        val httpUrl = url.toHttpUrlOrNull()?.newBuilder() ?: return

        // The body is {"data": {"attributes": {"shareMethod": shareMethod, "groupParseId":
        // parseObjectId}, "type": "invites.create"}}, so the group is identified by its
        // parseObjectId.
        var jsonBody = mapOf("data" to
                mapOf( "attributes" to
                        mapOf("shareMethod" to shareMethod,"groupParseId" to parseObjectId), "type" to "invites.create"))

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
                    val document : ObjectDocument<InviteUrl> = backend.moshi.adapter(Document::class.java).fromJson(body)!!.asObjectDocument()
                    // The created resource is read as an InviteUrl, not an Invite.
                    callback.onSuccess(document.get())
                }

                // Client error
                override fun onClientError(status: Int?, body: String) {

                    // Client errors and transport failures both collapse into onFailure with no
                    // detail.
                    callback.onFailure()
                }

                // Failure
                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure()
                }
            })
    }

    //--------------------------------------------------
    // Accept a group invite
    //--------------------------------------------------
    //
    //    path - the relative URL for accepting this invite
    //
    fun accept( path: String, callback:CallbackObject<Invite> ) {

        var url = "https://backend.example" + path
        // Split the URL up
        val httpUrl = url.toHttpUrlOrNull()?.newBuilder() ?: return

        // Create request body
        val requestBody = "".toRequestBody(null)

        // Send the request
        backend.postRequest(
            httpUrl.build().toString(),
            requestBody,
            object : RequestCallback() {
                override fun onSuccess(body: String) {

                    // Parse as JSONAPI
                    val document : ObjectDocument<Invite> = backend.moshi.adapter(Document::class.java).fromJson(body)!!.asObjectDocument()
                    callback.onSuccess(document.get())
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
}
