package com.sybevex.android.network.jsonapi.backend

import android.app.Activity
import android.graphics.Bitmap
import com.sybevex.android.SybevexActivity
import com.sybevex.android.extra.ImgUtils
import com.sybevex.android.network.jsonapi.models.schedule.Relative
import com.sybevex.android.ui.relative.RelativeMode
import java.io.FileOutputStream
import java.io.IOException
import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ObjectDocument
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends relative create and edit requests and image uploads through its own Backend instance,
 * built with the second flag set to false.
 */
class BackendRelative(activity: SybevexActivity) {
    /**
     * The backend
     */
    private var backend: Backend = Backend(activity, false)

    /**
     * Create a relative
     * @param relativeURL The URL of the relative when editing
     * @param mode The mode
     * @param childId The ID of the child
     * @param name The name of the relative
     * @param relation The relation to the child
     * @param email The email
     * @param phone1 The phone number 1
     * @param phone2 The phone number 2
     * @param callback The callback
     */
    fun createRelative(
        relativeURL: String?,
        mode: RelativeMode,
        childId: String,
        name: String,
        relation: String?,
        email: String?,
        phone1: String?,
        phone2: String?,
        callback: CallbackObject<Relative>
    ) {
        // Only NEW and EDIT produce a builder, and VIEW yields null. A URL that fails to parse
        // returns early without invoking the callback.
        val builder: HttpUrl.Builder? = when (mode) {
            RelativeMode.NEW -> {
                // A new relative
                "https://backend.example/api/relatives/v1/relatives".toHttpUrlOrNull()?.newBuilder() ?: return
            }
            // Editing targets the relative's own URL rather than the collection endpoint.
            RelativeMode.EDIT -> {
                // Not available
                if (relativeURL == null) {
                    // With no URL to edit, the method returns and the callback is never called.
                    return
                }
                relativeURL.toHttpUrlOrNull()?.newBuilder() ?: return
            }
            RelativeMode.VIEW -> {
                // Viewing only, nothing is sent
                null
            }
        }

        // Data
        val data = mutableMapOf<String, Any>()
        val attributes = mutableMapOf<String, String>()

        // Attributes
        attributes["name"] = name
        // name and child_id are always sent.
        attributes["child_id"] = childId
        // Optional fields are added only when non-null, so a null value leaves the key out of the
        // body instead of sending a JSON null.
        if (relation != null) {
            attributes["relation"] = relation
        }
        if (email != null) {
            attributes["email"] = email
        }
        if (phone1 != null) {
            attributes["phone1"] = phone1
        }
        if (phone2 != null) {
            attributes["phone2"] = phone2
        }

        // Add the attributes
        data["attributes"] = attributes

        // JSON data
        val json =  mapOf("data" to data)

        // Create a request content
        val jsonApiMediaType = "application/vnd.api+json".toMediaType()
        val mediaType = jsonApiMediaType
        // JSONObject converts the nested maps, giving e.g.
        // {"data":{"attributes":{"name":"Ann","child_id":"7"}}}.
        val requestBody = JSONObject(json).toString().toRequestBody(mediaType)

        val requestCallback = object : RequestCallback() {
            @Throws(Exception::class)
            override fun onSuccess(body: String) {
                // An empty or unparsable body makes this line throw instead of reaching
                // callback.onFailure.
                val doc = backend.moshi.adapter(Document::class.java).fromJson(body) as Document
                val obj: ObjectDocument<Relative> = doc.asObjectDocument()
                callback.onSuccess(obj.get())
            }

            @Throws(Exception::class)
            override fun onClientError(status: Int?, body: String) {
                // Status and body are dropped here, so the caller learns only that the request
                // failed.
                callback.onFailure()
            }

            @Throws(Exception::class)
            override fun onFailure(context: Activity, e: Exception) {
                callback.onFailure()
            }
        }

        // Same mode split as above. VIEW sends nothing, so the callback is never called in that
        // mode.
        when (mode) {
            RelativeMode.NEW -> {
                // Call back end
                backend.postRequest(builder?.build().toString(), requestBody, requestCallback)
            }
            RelativeMode.EDIT -> {
                // Call back end
                backend.patchRequest(builder?.build().toString(), requestBody, requestCallback)
            }
            RelativeMode. VIEW -> {
                // Not possible
            }
        }
    }

    /**
     * Upload an image by URL
     * @param imageURL the URL of the image
     * @param bitmap the image data
     * @param activity The activity
     * @param callback The callback
     */
    @Throws(IOException::class)
    fun uploadImage(
        imageURL: String,
        bitmap: Bitmap,
        activity: SybevexActivity,
        callback: CallbackPost
    ) {
        /**
         * Create a temporary image file
         */
        val imageFile = SybevexActivity.createTempImageFile(activity, "")

        /**
         * A file output stream
         */
        var fileOutputStream: FileOutputStream? = null

        // Save the file locally
        try {
            // Create the file output stream
            fileOutputStream = FileOutputStream(imageFile.path)

            // Save the image
            bitmap.compress(Bitmap.CompressFormat.JPEG, ImgUtils.JPEG_HIGH_QUALITY, fileOutputStream)
        } catch (ex: Exception) {
            // A save failure is only logged, and the upload below still runs with the file as it
            // stands.
            ex.printStackTrace()
        } finally {
            // Closing runs even when compress threw, so the stream is released before the file is
            // read for upload.
            try {
                // Close the file output stream
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Build the multi part body
        val fileRequestBody = imageFile.asRequestBody("image/jpg".toMediaType())
        // The image goes in form field "file" under a fixed file name, whatever the temp file is
        // called.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "filename.jpg", fileRequestBody)
            .build()

        // Build the request
        val request = okhttp3.Request.Builder()
            .url(imageURL)
            .post(requestBody)
            .build()

        // Execute the request
        backend.client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // execute() blocks until the response arrives, and the callbacks run on the
                // calling thread. An IOException from execute propagates instead of calling
                // onFailure.
                callback.onSuccess()
            }
            else {
                // Any non-2xx status reports failure with neither code nor message.
                callback.onFailure(null, null)
            }
        }
    }
}
