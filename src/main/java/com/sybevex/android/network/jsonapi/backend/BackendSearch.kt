/*
 * Searches users on the backend: the query goes into a fixed endpoint as a URL query parameter,
 * which OkHttp encodes, and is sent as a GET through Backend. A successful reply is parsed as a
 * JSON:API document and passed on as an array document of User. If the fixed URL fails to parse,
 * the method returns without calling the callback.
 */
package com.sybevex.android.network.jsonapi.backend

import com.sybevex.android.SybevexActivity
import com.sybevex.android.network.jsonapi.models.search.User
import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.Document
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class BackendSearch(activity: SybevexActivity) {
    /**
     * The backend
     */
    private var backend: Backend = Backend(activity, false)

    /**
     * Perform a backend search
     * @param query The query
     * @param callback The callback
     */
    fun search(query: String, callback: JSONAPICallbackArray<User>) {
        // Build the URL
        val builder = "https://backend.example/api/search/v1/users".toHttpUrlOrNull()?.newBuilder() ?: return

        // Add the query parameter
        builder.addQueryParameter("query", query)

        // Call back end
        backend.getRequest(builder.build().toString(), object : RequestCallback() {
            @Throws(Exception::class)
            override fun onSuccess(body: String) {
                // The cast throws if fromJson returns null, as for a body of JSON null, so the
                // callback is then not reached.
                val doc = backend.moshi.adapter(Document::class.java).fromJson(body) as Document
                val arrayDoc: ArrayDocument<User> = doc.asArrayDocument()
                callback.onSuccess(arrayDoc)
            }

            @Throws(Exception::class)
            override fun onClientError(status: Int?, body: String) {
                // Status and body are passed through unchanged, so the caller decides how to
                // report them.
                callback.onClientError(status, body)
            }
        })
    }
}
