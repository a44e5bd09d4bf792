/*
 * Fetches the users the backend lists as having seen one post and hands them to the caller as
 * DataPostSeenUser objects. A GET goes through the shared Backend, and its Moshi parses the
 * JSON:API array document. Every error path ends in callback.onFailure() with no detail.
 */
package com.sybevex.android.network.jsonapi.backend

import android.app.Activity
import android.util.Log

import com.sybevex.android.SybevexActivity
import com.sybevex.android.extra.model.SybevexUser
import com.sybevex.android.network.jsonapi.models.feed.DataPostSeenUser
import com.sybevex.android.network.jsonapi.models.feed.PostSeenUser

import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.Document

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class BackendPostSeen (val activity: SybevexActivity) {
    private var backend = Backend(activity, true)
    fun getPostSeen(parseObjectId: String, callback: CallbackArray<DataPostSeenUser>) {
        // Returns without calling the callback, so a caller waiting on it gets no answer when
        // nobody is logged in.
        if (SybevexUser.loggedInUser == null) return
        val baseURL = "https://backend.service.example/api/feed/v1/parse-posts/" + parseObjectId + "/seen-by"
        val url = baseURL.toHttpUrlOrNull() ?: return
        url.newBuilder()?.build().let {
            backend.getRequest(it.toString(), object: RequestCallback() {
                override fun onSuccess(body: String) {
                    try {
                        val moshi = backend.getMoshi()
                        val adapter = moshi.adapter(Document::class.java)
                        val doc = adapter.fromJson(body)
                        // doc!! throws when the body parses to null, and the catch below turns
                        // that into onFailure().
                        val res: ArrayDocument<PostSeenUser> = doc!!.asArrayDocument()
                        // Each resource becomes one DataPostSeenUser in document order, so a
                        // document with three users yields a list of three.
                        val postSeenUser = res.map {
                            DataPostSeenUser (
                                it.hasSeenPost,
                                it.image,
                                it.lastActive,
                                it.name,
                                it.parseId,
                                it.roles,
                            )
                        }
                        callback.onSuccess(ArrayList(postSeenUser))
                    }
                    catch (e : Exception) {
                        Log.d(SybevexActivity.TAG, "Exception " + e)
                        e.printStackTrace()
                        callback.onFailure()
                    }
                }

                // Unlike BackendPresence, status and body are dropped here, so callers cannot tell
                // a client error from a transport failure.
                override fun onClientError(status: Int?, body: String) {
                    callback.onFailure()
                }

                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure()
                }
            })
        }
    }
}
