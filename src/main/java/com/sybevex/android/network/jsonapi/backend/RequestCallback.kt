/*
 * Base handler for backend requests. The success and client-error hooks do nothing unless a
 * subclass overrides them, and failures print the stack trace and show a generic error toast.
 */
package com.sybevex.android.network.jsonapi.backend

import android.app.Activity
import android.view.Gravity
import android.widget.Toast
import com.sybevex.android.R

open class RequestCallback {

    open fun onFailure(context: Activity, e: Exception) {
        e.printStackTrace()
        // runOnUiThread lets onFailure be called from any thread, because a Toast must be shown on
        // the main thread.
        context.runOnUiThread {
            val toast = Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP, 0, 130)
            toast.show()
        }
    }

    @Throws(Exception::class)
    open fun onSuccess(body: String) { }

    @Throws(Exception::class)
    open fun onClientError(status: Int?, body: String) { }

}
