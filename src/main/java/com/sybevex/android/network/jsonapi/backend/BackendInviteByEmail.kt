/*
 * Sends a group invitation addressed to an email and reports the outcome to the caller as one
 * InviteByEmailResponse value. The invite is wrapped in a JSON:API object document, the JsonApi
 * helper turns it into a request body, and Backend posts it. The RequestCallback then maps a
 * success, a client error or a transport failure onto that value, with only a REJECTED_EMAIL error
 * code giving BAD_EMAIL.
 */
package com.sybevex.android.network.jsonapi.backend

import android.app.Activity
import android.util.Log

import com.sybevex.android.SybevexActivity
import com.sybevex.android.network.jsonapi.models.invite.InviteByEmail

import moe.banana.jsonapi2.ObjectDocument

const val TAG = "BackendInviteByEmail"

/**
 * Intended to be used for users entering an email address for someone to get invited to a group.
 */
class BackendInviteByEmail(
        val backend: Backend
) {

    /**
     * The same JsonApi instance serializes the outgoing document and parses the error body of
     * client errors.
     */
    private val jsonapi = JsonApi()

    /**
     * Builds its own Backend with false as the second argument, while the primary constructor lets
     * a caller supply a ready Backend.
     */
    constructor(activity: SybevexActivity) : this(Backend(activity, false))

    fun inviteByEmail(email: String, groupParseId: String, callback: (InviteByEmailResponse) -> Unit) {
        val invite = InviteByEmail(
                email = email,
                groupParseId = groupParseId
        )
        val document = ObjectDocument(invite)
        val requestBody = jsonapi.toRequestBody(document)

        val url = "https://backend.example/api/invites/v2/invites"
        backend.postRequest(
                url,
                requestBody,
                object : RequestCallback() {
                    override fun onSuccess(body: String) {
                        callback.invoke(InviteByEmailResponse.SUCCESS)
                    }

                    override fun onClientError(status: Int?, body: String) {
                        // Only the first error is inspected; when the body lists no errors this is
                        // null and the else branch logs the HTTP status instead of an error code.
                        val errorMessage = jsonapi.fromJson(body).errors.firstOrNull()
                        when {
                            errorMessage?.code == "REJECTED_EMAIL" -> callback.invoke(InviteByEmailResponse.BAD_EMAIL)
                            errorMessage != null -> {
                                Log.w(TAG, "Unknown error in inviteByEmail: error code ${errorMessage.code}")
                                callback.invoke(InviteByEmailResponse.UNKNOWN_ERROR)
                            }
                            else -> {
                                Log.w(TAG, "Unknown error in inviteByEmail: status code $status")
                                callback.invoke(InviteByEmailResponse.UNKNOWN_ERROR)
                            }
                        }
                    }

                    override fun onFailure(context: Activity, e: Exception) {
                        Log.e(TAG, "Unknown exception in inviteByEmail", e)
                        callback.invoke(InviteByEmailResponse.UNKNOWN_ERROR)
                    }
                })
    }
}
