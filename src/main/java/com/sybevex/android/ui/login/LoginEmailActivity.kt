/*
 * Runs the email step of login. The typed address is normalized and validated, then sent to the
 * backend to ask which login options apply to it. A password-login answer, or a client error from
 * either backend request, leads to a Parse user lookup and the password screen. Otherwise the
 * first returned option is initiated, and the login URL it yields picks between the BankID screen
 * and a web view. Backend callbacks post their view changes through runOnUiThread, and the
 * progress bar shown at submit is hidden again as each branch settles.
 */
package com.sybevex.android.ui.login

import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.network.Queries
import com.sybevex.android.network.jsonapi.backend.Backend
import com.sybevex.android.network.jsonapi.backend.BackendLogin
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject
import com.sybevex.android.network.jsonapi.models.login.LoginEmailOptions
import com.sybevex.android.network.jsonapi.models.login.LoginOptions
import com.sybevex.android.network.jsonapi.models.login.LoginProcess
import java.util.Locale
import moe.banana.jsonapi2.ObjectDocument

class LoginEmailActivity : SybevexActivity() {
    /**
     * Built when the activity instance is created, before onCreate runs; its inner backend is the
     * one handed to postInitiate.
     */
    var backend: BackendLogin = BackendLogin(this)

    /**
     * The layout must be set before the setup methods run, because both look up their views with
     * findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_email)
        setupBackButton()
        setupNextButton()
    }

    /**
     * Wires the back arrow to leave the screen the same way a system back press does, plus
     * keyboard dismissal.
     */
    private fun setupBackButton() {
        val backButton = findViewById<ImageButton>(R.id.login_email_back_button)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Runs SybevexActivity's back handling first, then overrides the pending transition
                // so the screen leaves toward the right. The transition call must follow the back
                // press to take effect.
                super@LoginEmailActivity.onBackPressed()

                SybevexActivity.hideKeyboard(this@LoginEmailActivity)

                overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
            }
        })
    }

    /**
     * Wires the next button; every view the nested callbacks touch is captured here once, so they
     * must exist in the login_email layout.
     */
    private fun setupNextButton() {
        val editText = findViewById<EditText>(R.id.login_email_edit_text)
        val progressBar = findViewById<ProgressBar>(R.id.login_progress)

        val nextButton = findViewById<Button>(R.id.login_email_next_button)
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val username = editText.text.toString().trim { it <= ' ' }.lowercase(Locale.ROOT)

                // Shown before validation, so the rejection branch below has to hide it again.
                progressBar.visibility = View.VISIBLE

                // On rejection no request is sent and the user stays on this screen.
                if (!isValidEmail(username)) {
                    progressBar.visibility = View.INVISIBLE

                    val toast = Toast.makeText(activity, R.string.login_email_invalid, Toast.LENGTH_SHORT)
                    // Top gravity with a y offset of 130 pixels; the same placement is reused by
                    // most toasts in this class.
                    toast.setGravity(Gravity.TOP, 0, 130)
                    toast.show()

                    return
                }

                // Three outcomes: a failure shows a generic error, a success branches on the
                // options, and a client error falls back to the Parse lookup.
                backend.loginOptions(username, object : JSONAPICallbackObject<LoginEmailOptions> {
                    override fun onFailure() {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                progressBar.visibility = View.INVISIBLE
                                val toast = Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.TOP, 0, 130)
                                toast.show()
                            }
                        })
                    }

                    // The non-null assertion throws if the backend delivers a success without a
                    // document.
                    override fun onSuccess(res: ObjectDocument<LoginEmailOptions>?) {
                        val resource: LoginEmailOptions = res!!.get()
                        if (resource.hasPasswordLogin) {
                            showPasswordDialog(username)
                        } else {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    hideKeyboard(activity)
                                }
                            })

                            // The option list is resolved against the document the resource came
                            // from; its entries may be null.
                            val loginOptions: MutableList<LoginOptions?> = resource.options.get(resource.document)
                            if (loginOptions.isEmpty()) {
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        progressBar.visibility = View.INVISIBLE
                                        val toast = Toast.makeText(getApplicationContext(), "Unknown Error, Please try again", Toast.LENGTH_LONG)
                                        toast.setGravity(Gravity.TOP, 0, 130)
                                        toast.show()
                                    }
                                })
                                return
                            }

                            // Only the first option is used; with options [A, B], A is initiated
                            // and B is ignored. A null first entry throws at the assertion below.
                            val chosenOption = loginOptions.get(0)
                            // isBankIdInstalled is read at this moment, so installing the app
                            // between attempts changes what is sent.
                            chosenOption!!.postInitiate(backend.backend, isBankIdInstalled, object : JSONAPICallbackObject<LoginProcess> {
                                override fun onFailure() {
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            progressBar.visibility = View.INVISIBLE
                                            val toast = Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG)
                                            toast.setGravity(Gravity.TOP, 0, 130)
                                            toast.show()
                                        }
                                    })
                                } // onFailure

                                // The process document has to be read before posting, since the
                                // Runnable uses resource for every extra.
                                override fun onSuccess(res: ObjectDocument<LoginProcess>?) {
                                    val resource: LoginProcess = res!!.get()
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            progressBar.visibility = View.INVISIBLE

                                            val toastMessageTemplate = getResources().getString(R.string.login_integration_message)
                                            // The chosen option's orgName fills the placeholder in
                                            // the integration message template.
                                            val toastMessage = String.format(toastMessageTemplate, chosenOption!!.orgName)
                                            val toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG)
                                            // Centered rather than top-aligned, then shifted 130
                                            // pixels down.
                                            toast.setGravity(Gravity.CENTER, 0, 130)
                                            toast.show()

                                            val bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                                                R.anim.slide_left_top, R.anim.slide_left_bottom).toBundle()
                                            var intent: Intent? = null
                                            val loginUrl = resource.loginUrl
                                            if (loginUrl!!.startsWith("bankid://")) {
                                                intent = Intent(activity, LoginBankIdActivity::class.java)
                                            } else {
                                                intent = Intent(activity, LoginWebviewActivity::class.java)
                                            }
                                            intent.putExtra("callbackUrl", resource.callbackUrl)
                                            intent.putExtra("loginUrl", resource.loginUrl)
                                            // The related link is taken from the login's links and
                                            // passed along for finishing the login.
                                            intent.putExtra("completeLoginLink", Backend.getRelatedLink(resource.login.links))

                                            // Left out when null, so the receiving screen finds no
                                            // sessionId extra at all.
                                            if (resource.sessionId != null) {
                                                intent.putExtra("sessionId", resource.sessionId)
                                            }

                                            startActivity(intent, bundle)
                                        }
                                    })
                                } // onSuccess

                                // A client error from initiation also falls back to the Parse
                                // lookup; the progress bar stays visible until that lookup
                                // returns.
                                override fun onClientError(status: Int, body: String) {
                                    showPasswordDialog(username)
                                }
                            })
                        }
                    }

                    // A client error here, for example an address the backend rejects, sends the
                    // user down the password path.
                    override fun onClientError(status: Int, body: String) {
                        showPasswordDialog(username)
                    } // onClientError
                })
            }
        })
    }

    /**
     * Recomputed on every read: true only if the package manager can resolve "com.bankid.bus", and
     * a NameNotFoundException leaves it false.
     */
    val isBankIdInstalled: Boolean
        get() {
            var installed = false

            try {
                packageManager.getPackageInfo("com.bankid.bus", 0)
                installed = true
            } catch (ex: PackageManager.NameNotFoundException) {
            }

            return installed
        }

    /**
     * Looks up the normalized address as a Parse user and opens LoginPasswordActivity. Callers may
     * be on a backend thread, so the whole body is posted to the UI thread, and the progress bar
     * is fetched again because the click handler's reference is out of scope.
     */
    fun showPasswordDialog(username: String) {
        runOnUiThread(object : Runnable {
            override fun run() {
                val progressBar = findViewById<ProgressBar>(R.id.login_progress)

                val userQuery = Queries.userQuery(username)
                userQuery.getFirstInBackground(object : GetCallback<ParseUser?> {
                    override fun done(user: ParseUser?, ex: ParseException?) {
                        // Hidden first so that every outcome of the lookup leaves the bar hidden.
                        progressBar.visibility = View.INVISIBLE

                        if (ex == null) {
                            // A user record with fbId set gets a message instead of the password
                            // screen.
                            if (user!!.get("fbId") != null) {
                                val toast = Toast.makeText(activity, R.string.login_email_fb_user, Toast.LENGTH_SHORT)
                                toast.setGravity(Gravity.TOP, 0, 130)
                                toast.show()
                            } else {
                                val bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                                    R.anim.slide_left_top, R.anim.slide_left_bottom).toBundle()
                                val intent = Intent(this@LoginEmailActivity, LoginPasswordActivity::class.java)
                                // The extras come from the stored Parse record, so username is the
                                // saved value rather than the typed text.
                                intent.putExtra("first_name", user.getString("firstName"))
                                intent.putExtra("username", user.getString("username"))
                                intent.putExtra("object_id", user.getObjectId())

                                startActivity(intent, bundle)
                            }
                        } else {
                            // Parse reports OBJECT_NOT_FOUND when the query matched no user, which
                            // gets its own message; any other error code shows the generic text.
                            if (ex.code == ParseException.OBJECT_NOT_FOUND) {
                                val toast = Toast.makeText(getApplicationContext(), R.string.login_email_not_found, Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.TOP, 0, 130)
                                toast.show()
                            } else {
                                val toast = Toast.makeText(getApplicationContext(), "Unknown Error, Please try again", Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.TOP, 0, 130)
                                toast.show()
                            }
                        }
                    }
                })
            }
        })
    }
}
