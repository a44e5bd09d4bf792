/*
 * Final credential step of registration: it checks the password, creates the account and then
 * moves on to the photo screen. onCreate first fills the info line with the first name from the
 * previous screen, then wires the back and Next buttons. Next validates the first password and
 * requires the confirmation to match. It then builds a ParseUser from the three extras and the
 * password. The sign-up task is chained so that post-signup setup runs only on success, and a
 * final continuation on the UI thread reports cancellation or errors or opens the photo screen,
 * hiding the progress bar in every case.
 */
package com.sybevex.android.ui.login

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import bolts.Continuation
import bolts.Task
import com.parse.ParseInstallation
import com.parse.ParseUser
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R

class RegisterPasswordActivity: SybevexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_password)
        setupInfoButton()
        setupBackButton()
        setupNextButton()
    }

    private fun setupBackButton() {
        findViewById<ImageButton>(R.id.register_password_back_button).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                    overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
                }

            })
    }

    private fun setupInfoButton() {
        var firstName = intent.getStringExtra("first_name")
        // The format string takes the first name as its single argument; if the extra is missing,
        // String.format renders it as the text null.
        var infoText = String.format(resources.getString(R.string.register_password_info), firstName)
        var registerPasswordInfoTextView = findViewById<TextView>(R.id.register_password_info)
        registerPasswordInfoTextView.text = infoText
    }

    private fun setupNextButton() {
        // These views are looked up once, here, and captured by both the click listener and the
        // async continuation below.
        var progressBar = findViewById<ProgressBar>(R.id.register_password_progress_bar)
        var password1EditText = findViewById<TextView>(R.id.register_password_1_edit_text)
        var password2EditText = findViewById<TextView>(R.id.register_password_2_edit_text)
        findViewById<Button>(R.id.register_password_next_button).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Only the first field goes through isValidPassword, and the confirmation is
                    // compared only after that passes, so a rejected password shows the too-short
                    // message even when the two fields also differ.
                    var password = password1EditText.text.toString().trim { it <= ' ' }
                    if (isValidPassword(password)) {
                        var confirmPassword = password2EditText.text.toString().trim { it <= ' ' }
                        if (password == confirmPassword) {
                            // Shown before the network call and hidden again in the final
                            // continuation for every outcome: cancelled, failed or succeeded.
                            progressBar.visibility = View.VISIBLE
                            hideKeyboard(this@RegisterPasswordActivity)
                            var username = intent.getStringExtra("username")
                            var firstName = intent.getStringExtra("first_name")
                            var lastName = intent.getStringExtra("last_name")
                            var user = ParseUser()
                            // The username doubles as the email address, and name joins the two
                            // parts with one space, so Ann and Lee become Ann Lee.
                            user.username = username
                            user.setPassword(password)
                            user.email = username
                            user.put("firstName", firstName)
                            user.put("lastName", lastName)
                            user.put("name", "$firstName $lastName")
                            // onSuccessTask runs its continuation only when sign-up succeeded; a
                            // failed or cancelled sign-up skips it, and that state passes straight
                            // to continueWith below.
                            user.signUpInBackground().onSuccessTask(
                                object: Continuation<Void, Task<Void>> {
                                    override fun then(task: Task<Void>?): Task<Void> {
                                        // Stores the username locally, then links this device's
                                        // installation to the new user along with model and
                                        // manufacturer; the installation save is started but not
                                        // awaited, so its outcome does not affect the chain.
                                        SybevexActivity.getPreferences(applicationContext).edit()
                                            .putString("username", username)
                                            .apply()

                                        ParseInstallation.getCurrentInstallation().put("user", user)
                                        ParseInstallation.getCurrentInstallation().put("model", Build.MODEL)
                                        ParseInstallation.getCurrentInstallation().put("manufacturer", Build.MANUFACTURER)
                                        ParseInstallation.getCurrentInstallation().saveInBackground()
                                        // The task returned by loginWorked becomes the one whose
                                        // state continueWith inspects.
                                        return loginWorked(user)
                                    }
                                }
                            ).continueWith(
                                object : Continuation<Void, Void> {
                                    // Runs on Task.UI_THREAD_EXECUTOR so the toasts, the activity
                                    // start and the progress bar change happen on the main thread.
                                    override fun then(task: Task<Void>): Void? {
                                        if (task.isCancelled) {
                                            var toast =  Toast.makeText(applicationContext, "Login Cancelled", Toast.LENGTH_LONG)
                                            toast.setGravity(Gravity.TOP, 0, 130)
                                            toast.show()
                                        } else if (task.isFaulted) {
                                            var error = task.error
                                            // Message fallback order is the localized message,
                                            // then the plain message, then a fixed generic text.
                                            if (error.localizedMessage != null) {
                                                var toast =  Toast.makeText(applicationContext, error.localizedMessage, Toast.LENGTH_LONG)
                                                toast.setGravity(Gravity.TOP, 0, 130)
                                                toast.show()
                                            } else if (error.message != null) {
                                                var toast =  Toast.makeText(applicationContext, error.message, Toast.LENGTH_LONG)
                                                toast.setGravity(Gravity.TOP, 0, 130)
                                                toast.show()
                                            } else {
                                                var toast =  Toast.makeText(applicationContext, "Unknown Error, Please try again", Toast.LENGTH_LONG)
                                                toast.setGravity(Gravity.TOP, 0, 130)
                                                toast.show()
                                            }
                                        } else {
                                            // Only a chain that was neither cancelled nor faulted
                                            // reaches the photo screen.
                                            startRegisterPhotoActivity(this@RegisterPasswordActivity)
                                        }
                                        progressBar.visibility = View.INVISIBLE
                                        return null
                                    }
                                }, Task.UI_THREAD_EXECUTOR
                            )
                        } else {
                            var toast = Toast.makeText(applicationContext, R.string.error_passwords_match, Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.TOP, 0, 130)
                            toast.show()
                        }
                    } else {
                        var toast = Toast.makeText(applicationContext, R.string.error_password_too_short, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.TOP, 0, 130)
                        toast.show()
                    }
                }
            }
        )
    }

}
