/*
 * Asks the backend which login options exist for an email address and hands the parsed JSON:API
 * document to the caller. loginOptions adds the email as a query parameter, sends a GET through
 * Backend, and forwards client errors with their status and body unchanged.
 */
package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.SybevexActivity
import com.sybevex.android.network.jsonapi.models.login.LoginEmailOptions

import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ObjectDocument

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class BackendLogin( activity: SybevexActivity ) {

    var backend: Backend

    //--------------------------------------------------
    // Initialize
    //--------------------------------------------------
    init {
        backend = Backend( activity, false )
    }

    //--------------------------------------------------
    // Check login options
    //--------------------------------------------------
    fun loginOptions( email: String, callback: JSONAPICallbackObject<LoginEmailOptions>) {

        // If this string fails to parse, the method returns without ever calling the callback.
        var url = "https://backend.example/api/login/v1/options"
        // Split up the URL
        val httpUrl = url.toHttpUrlOrNull()?.newBuilder() ?: return
        // addQueryParameter percent-encodes the email value as needed before it goes into the
        // query string.
        httpUrl.addQueryParameter("email", email)

        // Request the login options from the backend
        backend.getRequest(
            httpUrl.build().toString(),
            object : RequestCallback() {

                override fun onSuccess(body: String) {

                    // The whole document is passed on, so the caller gets its links and meta as
                    // well as the LoginEmailOptions resource.
                    val document : ObjectDocument<LoginEmailOptions> = backend.moshi.adapter(Document::class.java).fromJson(body)!!.asObjectDocument()
                    callback.onSuccess(document)
                }

                override fun onClientError(status: Int?, body: String) {
                    callback.onClientError(status, body)
                }
            }
        )
    }
}
