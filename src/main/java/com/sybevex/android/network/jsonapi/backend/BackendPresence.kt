/*
 * Reads week, presence, department and child resources over JSON:API through one Backend instance,
 * each by a GET whose reply is handed back as a typed ObjectDocument. Changing a child takes two
 * steps. updateChild sends a PATCH with the new presence, and updateAndFetchChild, once that
 * succeeds, calls getChild on the same URL so the caller receives the child as the backend returns
 * it after the change. The getters pass client errors through with status and body, while the
 * update path reduces every error to a bare failure.
 */
package com.sybevex.android.network.jsonapi.backend

import android.app.Activity
import android.util.Log

import com.sybevex.android.SybevexActivity
import com.sybevex.android.network.jsonapi.models.presence.Child
import com.sybevex.android.network.jsonapi.models.presence.Department
import com.sybevex.android.network.jsonapi.models.presence.Presence
import com.sybevex.android.network.jsonapi.models.presence.Week

import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ObjectDocument

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class BackendPresence (activity: SybevexActivity){
    /**
     * One Backend is created per BackendPresence and reused for every request and for the Moshi
     * instance that parses the replies.
     */
    private var backend = Backend(activity, false)
    /**
     * All the getters in this class share one shape. An unparsable URL returns with no callback.
     * Client errors forward status and body unchanged. Transport failures and an answer that is no
     * document call onFailure().
     */
    fun getWeek(weekURL : String, callback: JSONAPICallbackObject<Week>) {
        val url = weekURL.toHttpUrlOrNull() ?: return
        url.newBuilder()?.build().let {
            backend.getRequest(it.toString(), object: RequestCallback() {
                override fun onSuccess(body: String) {
                    try {
                        val moshi = backend.getMoshi()
                        val adapter = moshi.adapter(Document::class.java)
                        // The cast throws if fromJson returns null. That exception is caught below,
                        // logged and reported as a failure.
                        val doc = adapter.fromJson(body) as Document
                        val res: ObjectDocument<Week> = doc.asObjectDocument()
                        // The caller gets the whole typed document, not just the resource, and
                        // reads the primary data from it.
                        callback.onSuccess(res)
                    }
                    catch (e : Exception) {
                        Log.d(SybevexActivity.TAG, "Exception " + e)
                        e.printStackTrace()
                        callback.onFailure()
                    }
                }

                override fun onClientError(status: Int?, body: String) {
                    callback.onClientError(status, body)
                }

                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure()
                }
            })
        }
    }

    fun getPresence(callback: JSONAPICallbackObject<Presence>) {
        // Unlike the other getters, this URL is fixed, so getPresence takes only the callback.
        val baseURL = "https://backend.service.example/api/presence/v1/presence"
        val url = baseURL.toHttpUrlOrNull() ?: return
        url.newBuilder()?.build().let {
            backend.getRequest(it.toString(), object: RequestCallback() {
                override fun onSuccess(body: String) {
                    try {
                        val moshi = backend.getMoshi()
                        val adapter = moshi.adapter(Document::class.java)
                        val doc = adapter.fromJson(body) as Document
                        val res: ObjectDocument<Presence> = doc.asObjectDocument()
                        callback.onSuccess(res)
                    }
                    catch (e : Exception) {
                        Log.d(SybevexActivity.TAG, "Exception " + e)
                        e.printStackTrace()
                        callback.onFailure()
                    }
                }

                override fun onClientError(status: Int?, body: String) {
                    callback.onClientError(status, body)
                }

                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure()
                }
            })
        }
    }

    fun getDepartment(deptURL: String, callback: JSONAPICallbackObject<Department>) {
        // newBuilder().build() adds no path or query, so the request goes to exactly the parsed
        // deptURL. getWeek and getChild work the same way.
        val url = deptURL.toHttpUrlOrNull() ?: return
        url.newBuilder()?.build().let {
            backend.getRequest(it.toString(), object: RequestCallback() {
                override fun onSuccess(body: String) {
                    try {
                        val moshi = backend.getMoshi()
                        val adapter = moshi.adapter(Document::class.java)
                        val doc = adapter.fromJson(body) as Document
                        val res: ObjectDocument<Department> = doc.asObjectDocument()
                        callback.onSuccess(res)
                    }
                    catch (e : Exception) {
                        Log.d(SybevexActivity.TAG, "Exception " + e)
                        e.printStackTrace()
                        callback.onFailure()
                    }
                }

                override fun onClientError(status: Int?, body: String) {
                    callback.onClientError(status, body)
                }

                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure()
                }
            })
        }
    }

    fun getChild(childURL: String, callback: JSONAPICallbackObject<Child>) {
        val url = childURL.toHttpUrlOrNull() ?: return
        url.newBuilder()?.build().let {
            backend.getRequest(it.toString(), object: RequestCallback() {
                override fun onSuccess(body: String) {
                    try {
                        val moshi = backend.getMoshi()
                        val adapter = moshi.adapter(Document::class.java)
                        val doc = adapter.fromJson(body) as Document
                        val res: ObjectDocument<Child> = doc.asObjectDocument()
                        callback.onSuccess(res)
                    }
                    catch (e : Exception) {
                        Log.d(SybevexActivity.TAG, "Exception " + e)
                        e.printStackTrace()
                        callback.onFailure()
                    }
                }

                override fun onClientError(status: Int?, body: String) {
                    callback.onClientError(status, body)
                }

                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure()
                }
            })
        }
    }

    /**
     * Used only by updateAndFetchChild in this class. It PATCHes a JSON:API document for one
     * children resource to childURL and reports only success or failure, never the reply body.
     */
    private fun updateChild(childId: String, childURL: String, newPresence: String, newTime: String?, callback: CallbackPost) {
        // If childURL does not parse, no PATCH is sent and no callback fires, which also leaves
        // the caller of updateAndFetchChild without an answer.
        val url = childURL.toHttpUrlOrNull() ?: return
        url.newBuilder()?.build().let {
            // The map is mutable so validFrom can be added afterwards, while presence is always
            // sent.
            val attributes = mutableMapOf<String, Any>("presence" to newPresence)
            // validFrom is only sent when a time is given
            if (newTime != null) {
                attributes["validFrom"] = newTime
            }
            // For childId "7", newPresence "home" and newTime null, the body holds data.id "7",
            // data.type "children" and attributes with only presence "home". Passing a time adds
            // validFrom beside it.
            val json = mapOf(
                "data" to mapOf(
                    "id" to childId,
                    "type" to "children",
                    "attributes" to attributes
                )
            )
            // The JSON:API media type is set on the body so the PATCH goes out as a JSON:API
            // document.
            val bodyType = "application/vnd.api+json".toMediaType()
            // JSONObject wraps the nested maps into nested JSON objects before serialising them.
            val jsonStr = JSONObject(json).toString()
            val body = jsonStr.toRequestBody(bodyType)
            val backendCallback : RequestCallback = object: RequestCallback() {
                // The reply body is ignored, so success only means the backend accepted the PATCH.
                override fun onSuccess(body: String) {
                    callback.onSuccess()
                    return
                }

                // Status and body are discarded and two nulls are passed, so the caller only
                // learns that the update failed.
                override fun onClientError(status: Int?, body: String) {
                    callback.onFailure(null, null)
                    return
                }

                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure(null, null)
                    return
                }
            }
            backend.patchRequest(it.toString(), body, backendCallback)
            return
        }
    }

    /**
     * getChild runs only after the PATCH succeeds and uses the same childURL. The caller therefore
     * receives the child as fetched after the update, not the values that were sent.
     */
    fun updateAndFetchChild(childId: String, childURL: String, newPresence: String, newTime: String?, callback: JSONAPICallbackObject<Child>) {
        updateChild(childId, childURL, newPresence, newTime, object: CallbackPost{
            override fun onSuccess() {
                getChild(childURL, object : JSONAPICallbackObject<Child> {
                    override fun onSuccess(res: ObjectDocument<Child>?) {
                        callback.onSuccess(res)
                    }

                    // A client error on the follow-up fetch becomes a plain failure here, whereas
                    // a direct getChild call forwards status and body.
                    override fun onClientError(status: Int?, body: String?) {
                        callback.onFailure()
                    }

                    override fun onFailure() {
                        callback.onFailure()
                    }
                })
            }

            // updateChild always passes null for both arguments, so ignoring them loses nothing.
            override fun onFailure(errorCode: String?, errorMessage: String?) {
                callback.onFailure()
            }
        })
    }
}
