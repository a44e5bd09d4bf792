/*
 * Completes a login by posting a JSON:API document with the installation id, an optional callback
 * URL and an optional session id to the given link. A successful response's session token becomes
 * the Parse user, which is attached to the current installation and handed to the activity. A
 * final step on the UI thread then shows a toast for cancellation or an error, or opens the main
 * screen.
 */
package com.sybevex.android.ui.login

import android.os.Build
import android.view.Gravity
import android.widget.Toast
import bolts.Continuation
import bolts.Task
import com.parse.ParseInstallation
import com.parse.ParseUser
import com.sybevex.android.SybevexActivity
import com.sybevex.android.network.jsonapi.backend.Backend
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject
import com.sybevex.android.network.jsonapi.models.login.LoginRequest
import com.sybevex.android.network.jsonapi.models.login.LoginResponse
import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ObjectDocument

class IntegrationLogin(val backend: Backend, val activity: SybevexActivity) {
    fun login(completeLoginLink: String, callbackUrl: String?, sessionId: String?, poll: Boolean) {
        val loginDocument = ObjectDocument<LoginRequest>()
        val params = LoginRequest(
            ParseInstallation.getCurrentInstallation().installationId,
            callbackUrl,
            sessionId
        )
        loginDocument.set(params)
        val moshi = backend.moshi
        val jsonAdapter = moshi.adapter(Document::class.java)
        val serializedDocument = jsonAdapter.toJson(loginDocument)

        backend.postDocument(completeLoginLink, serializedDocument, object : JSONAPICallbackObject<LoginResponse> {
            override fun onClientError(status: Int, body: String) {
                // Without polling, any client error finishes the activity. While polling, only a
                // 404 does, so later attempts can still run.
                if (!poll) {
                    activity.finish()
                }

                if (status == 404) {
                    activity.finish()
                }
            }

            override fun onSuccess(res: ObjectDocument<LoginResponse>) {
                val loginResponse = res.get()
                // If becomeInBackground fails or is cancelled, onSuccessTask skips this block and
                // passes the fault or cancellation to the continueWith step below, which reports
                // it.
                ParseUser.becomeInBackground(loginResponse.sessionToken).onSuccessTask(Continuation<ParseUser, Task<Void>> { task ->
                    val user = task.result

                    ParseInstallation.getCurrentInstallation().put("user", user)
                    ParseInstallation.getCurrentInstallation().put("model", Build.MODEL)
                    ParseInstallation.getCurrentInstallation().put("manufacturer", Build.MANUFACTURER)
                    // The save is started but not awaited, so a failed save never reaches the
                    // error toasts. The chain waits on the Task<Void> returned by loginWorked, the
                    // lambda's last expression.
                    ParseInstallation.getCurrentInstallation().saveInBackground()

                    activity.loginWorked(user)
                }).continueWith(Continuation<Void, Void> { task ->
                    if (task.isCancelled) {
                        val toast = Toast.makeText(activity, "Login Cancelled",
                            Toast.LENGTH_LONG)
                        // Every toast in this step is placed at the top of the screen, offset 130
                        // pixels down.
                        toast.setGravity(Gravity.TOP, 0, 130)
                        toast.show()
                    } else if (task.isFaulted) {
                        val error = task.error

                        // The text falls back from the localized message to the raw message to a
                        // fixed text, so the toast is never given null.
                        if (error.localizedMessage != null) {
                            val toast = Toast.makeText(activity, error.localizedMessage,
                                Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.TOP, 0, 130)
                            toast.show()
                        }
                        else if (error.message != null) {
                            val toast = Toast.makeText(activity, error.message,
                                Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.TOP, 0, 130)
                            toast.show()
                        }
                        else {
                            val toast = Toast.makeText(activity, "Unknown Error, Please try again",
                                Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.TOP, 0, 130)
                            toast.show()
                        }
                    } else {
                        activity.startMainActivity(activity)
                    }
                    // Running on Task.UI_THREAD_EXECUTOR lets this step show toasts and start
                    // activities. Its Void result is null.
                    null
                }, Task.UI_THREAD_EXECUTOR)
            }

            override fun onFailure() {

            }
        })
    }
}
