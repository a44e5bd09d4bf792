/*
 * Second login step that signs in an already identified account by password and also offers a
 * password reset. It reads "username", "first_name" and "object_id" from the launching intent,
 * fills the greeting and loads the profile thumbnail. Next sends the username and typed password
 * to Parse, tags the current installation with the user and device, then chains into loginWorked.
 * A UI-thread continuation then toasts a cancel or error message or starts the main screen.
 * Forgot-password asks for confirmation, validates the lowercased email, skips accounts that carry
 * an "fbId" and otherwise asks Parse to send the reset mail.
 */
package com.sybevex.android.ui.login

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import bolts.Continuation
import bolts.Task
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseUser
import com.parse.RequestPasswordResetCallback
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.network.GetImage
import com.sybevex.android.network.Queries
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class LoginPasswordActivity : SybevexActivity() {

    /**
     * The buttons and greeting need no particular order among themselves, but all of them need
     * setContentView to run first because each setup step looks up views from that layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_password)

        setupBackButton()
        setupNextButton()
        setupForgotPasswordButton()

        setupWelcomeText()
        fillProfileImage()
    }

    private fun setupNextButton() {
        // The username is read once here and captured by the listener, so every tap logs in with
        // the value the activity was started with.
        val username = intent.getStringExtra("username")
        val next = findViewById<Button>(R.id.login_password_next)

        next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onNext(username)
            }
        })
    }

    private fun setupBackButton() {
        val back = findViewById<ImageButton>(R.id.login_password_back_button)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBack()
            }
        })
    }

    private fun setupForgotPasswordButton() {
        val forgot = findViewById<TextView>(R.id.login_password_forgot)
        forgot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onForgotPassword()
            }
        })
    }

    private fun setupWelcomeText() {
        val firstName = intent.getStringExtra("first_name")
        val format = resources.getString(R.string.login_password_info)
        // The name fills the format slot in the login_password_info string; if the extra is
        // absent, Java formatting writes the text "null" there.
        val info = format.format(firstName)
        findViewById<TextView>(R.id.login_password_info).text = info
    }


    private fun fillProfileImage() {
        val objectId = intent.getStringExtra("object_id")
        val profileImageView = findViewById<CircleImageView>(R.id.profile_image_view)

        val query = Queries.userQueryById(objectId)
        // Only a successful lookup that returns a user sets the image; an error or an empty result
        // leaves the view as the layout defines it, with no message.
        query.getFirstInBackground(object : GetCallback<ParseUser> {
            override fun done(user: ParseUser?, e: ParseException?) {
                if (e == null && user != null) {
                    GetImage.setImage(applicationContext, user.getParseFile("thumbnailProfilePicture"), profileImageView)
                }
            }
        })
    }

    private fun onBack() {
        onBackPressed()
        // The transition override follows the back call so the finishing screen slides out to the
        // right while the earlier one enters from the left.
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    private fun onNext(username: String) {
        val passwordInput = findViewById<EditText>(R.id.login_password_input)
        val progress = findViewById<ProgressBar>(R.id.login_password_progress)
        // The spinner is shown before the request and is hidden again in the continuation for
        // every outcome.
        progress.visibility = View.VISIBLE

        // Leading and trailing whitespace is stripped, so a password that really starts or ends
        // with spaces is sent without them.
        val password = passwordInput.text.toString().trim()

        // onSuccessTask runs its continuation only when login succeeds; a failed or cancelled
        // login skips it and reaches continueWith unchanged.
        ParseUser
                .logInInBackground(username, password)
                .onSuccessTask(object : Continuation<ParseUser, Task<Void>> {
                    override fun then(task: Task<ParseUser>): Task<Void> {
                        // Reading the result is safe here because this block only runs on a
                        // successful login task.
                        val user: ParseUser = task.getResult()
                        ParseInstallation.getCurrentInstallation().put("user", user)
                        ParseInstallation.getCurrentInstallation().put("model", Build.MODEL)
                        ParseInstallation.getCurrentInstallation().put("manufacturer", Build.MANUFACTURER)
                        // The installation save is not awaited, so its outcome never affects the
                        // chain or the messages shown.
                        ParseInstallation.getCurrentInstallation().saveInBackground()
                        // The task returned by loginWorked becomes the chain's result, so a
                        // failure inside it shows up below as a faulted task.
                        return loginWorked(user)
                    }
                })
                .continueWith({ task ->
                    progress.visibility = View.INVISIBLE
                    // Task.UI_THREAD_EXECUTOR runs this block on the main thread, which the
                    // spinner and toasts require.
                    if (task.isCancelled) {
                        val toast = Toast.makeText(applicationContext, "Login Cancelled", Toast.LENGTH_LONG)
                        toast.setGravity( Gravity.TOP, 0, 130)
                        toast.show()
                    } else if (task.isFaulted) {
                        val e = task.getError()
                        // The text falls back from the localized message to the plain message and
                        // finally to a fixed string.
                        if (e.localizedMessage != null) {
                            val toast = Toast.makeText(applicationContext, e.localizedMessage,
                                    Toast.LENGTH_LONG)
                            toast.setGravity( Gravity.TOP, 0, 130)
                            toast.show()
                        } else if (e.message != null) {
                            val toast = Toast.makeText(applicationContext, e.message,
                                    Toast.LENGTH_LONG)
                            toast.setGravity( Gravity.TOP, 0, 130)
                            toast.show()
                        } else {
                            val toast = Toast.makeText(applicationContext, "Unknown Error, Please try again",
                                    Toast.LENGTH_LONG)
                            toast.setGravity( Gravity.TOP, 0, 130)
                            toast.show()
                        }
                    } else {
                        startMainActivity(this@LoginPasswordActivity)
                    }
                    // The continuation's value is never read, so null is returned.
                    null
                }, Task.UI_THREAD_EXECUTOR)

    }

    private fun onForgotPassword() {
        val username = intent.getStringExtra("username")
        // Without a username extra the tap does nothing, since there is no address to send a reset
        // to.
        if (username != null) {
            //open a dialog asking if you really want to send the email
            val prompt = AlertDialog.Builder(this, R.style.forgot_password_dialog)

            prompt.setTitle(R.string.login_password_restore)
            prompt.setMessage(getString(R.string.login_password_restore_email) + " " + username)
            prompt.setPositiveButton(R.string.login_password_restore_confirm,
                    object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    requestPasswordEmail(username)
                }
            })
            // A null listener means Cancel only dismisses the dialog.
            prompt.setNegativeButton(R.string.cancel, null)
            prompt.show()
        }
    }

    private fun requestPasswordEmail(username: String) {
        // Lowercased without locale rules, as at registration, so the lookup and the reset
        // request use the stored form of the email.
        val lowercaseUsername = username.lowercase(Locale.ROOT)
        // An invalid address stops here with a short toast and no network call.
        if (!isValidEmail(lowercaseUsername)) {
            val toast = Toast.makeText(activity, R.string.login_email_invalid, Toast.LENGTH_SHORT)
            toast.setGravity( Gravity.TOP, 0, 130)
            toast.show()
        } else {
            val query = Queries.userQuery(lowercaseUsername)
            query.getFirstInBackground(object : GetCallback<ParseUser> {
                override fun done(user: ParseUser?, e: ParseException?) {
                    if (e == null) {
                        // An account holding an "fbId" value gets a message instead of a reset
                        // email.
                        val fbId = user!!.get("fbId")
                        if (fbId != null) {
                            //facebook
                            val toast = Toast.makeText(activity, R.string.login_email_fb_user,
                                    Toast.LENGTH_SHORT)
                            toast.setGravity( Gravity.TOP, 0, 130)
                            toast.show()
                        } else {
                            //send password request
                            ParseUser.requestPasswordResetInBackground(lowercaseUsername,
                                    object : RequestPasswordResetCallback {
                                // Both outcomes end in a long toast, using the confirmation text
                                // on success and the failure text otherwise.
                                override fun done(e: ParseException?) {
                                    val message: String
                                    if (e == null) {
                                        message = getString(R.string.login_password_restore_confirmation)
                                    } else {
                                        message = getString(R.string.login_password_restore_failed)
                                    }
                                    val toast = Toast.makeText(this@LoginPasswordActivity, message,
                                            Toast.LENGTH_LONG)
                                    toast.setGravity( Gravity.TOP, 0, 130)
                                    toast.show()
                                }
                            })
                        }
                    } else {
                        // Parse reports a missing user through OBJECT_NOT_FOUND, which gets its
                        // own message; every other error code gets the generic text.
                        if (e.code == ParseException.OBJECT_NOT_FOUND) {
                            val toast = Toast.makeText(applicationContext,
                                    R.string.login_email_not_found, Toast.LENGTH_LONG)
                            toast.setGravity( Gravity.TOP, 0, 130)
                            toast.show()
                        } else {
                            val toast = Toast.makeText(applicationContext,
                                    "Unknown Error, Please try again", Toast.LENGTH_LONG)
                            toast.setGravity( Gravity.TOP, 0, 130)
                            toast.show()
                        }
                    }
                }
            })
        }
    }

}
