/*
 * First registration step, which checks that an email address is free before moving on. The typed
 * text is trimmed, lowercased with Locale.ROOT and validated, and a valid address is looked up
 * with Queries.userQuery. Only an OBJECT_NOT_FOUND error with no user opens RegisterInfoActivity,
 * passing the address as "username". A found user gets a taken message, and any other outcome gets
 * a general error.
 */
package com.sybevex.android.ui.login

import android.app.ActivityOptions
import android.content.Intent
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

class RegisterEmailActivity : SybevexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_email)

        setupBackButton()
        setupNextButton()
    }

    private fun setupBackButton() {
        val back = findViewById<ImageButton>(R.id.register_email_back_button)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The superclass back handling is called directly from inside the listener, and
                // then the keyboard is hidden and the reverse slide animation is applied.
                super@RegisterEmailActivity.onBackPressed()
                hideKeyboard(this@RegisterEmailActivity)
                overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
            }
        })
    }

    private fun setupNextButton() {
        val progressBar = findViewById<ProgressBar>(R.id.register_progress_bar)
        val emailEditText = findViewById<EditText>(R.id.register_email_edit_text)

        val nextButton = findViewById<Button>(R.id.register_email_button)
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The trim predicate removes spaces and control characters at both ends.
                val email = emailEditText.text.toString().trim { it <= ' ' }
                // Locale.ROOT keeps lowercasing the same on every device locale, so the same typed
                // address always maps to the same stored form.
                val lowercaseEmail = email.lowercase(java.util.Locale.ROOT)

                progressBar.visibility = View.VISIBLE

                if (!isValidEmail(lowercaseEmail)) {
                    // An invalid address hides the spinner at once, because no request follows.
                    progressBar.visibility = View.INVISIBLE
                    val toast = Toast.makeText(activity, R.string.login_email_invalid, Toast.LENGTH_SHORT)
                    toast.setGravity( Gravity.TOP, 0, 130)
                    toast.show()
                } else {
                    val query = Queries.userQuery(lowercaseEmail)
                    query.getFirstInBackground(object : GetCallback<ParseUser> {
                        override fun done(user: ParseUser?, e: ParseException?) {
                            // The spinner is hidden for every lookup outcome before any branch
                            // runs.
                            progressBar.visibility = View.INVISIBLE
                            // A free address is signalled by this specific error rather than by a
                            // null result alone, so a missing user reported with any other error
                            // does not open the next step.
                            if (e != null && e.code == ParseException.OBJECT_NOT_FOUND && user == null) {
                                val options = ActivityOptions.makeCustomAnimation(applicationContext,
                                        R.anim.slide_left_top,
                                        R.anim.slide_left_bottom)

                                val registerInfoIntent = Intent(this@RegisterEmailActivity, RegisterInfoActivity::class.java)
                                registerInfoIntent.putExtra("username", lowercaseEmail)
                                // The options bundle applies the custom slide animations to the
                                // launch of the next screen.
                                startActivity(registerInfoIntent, options.toBundle())

                            } else if (user != null) {
                                val toast = Toast.makeText(applicationContext, R.string.register_username_taken,
                                        Toast.LENGTH_LONG)
                                toast.setGravity( Gravity.TOP, 0, 130)
                                toast.show()
                            } else {
                                val toast = Toast.makeText(this@RegisterEmailActivity, R.string.login_general_error,
                                        Toast.LENGTH_LONG)
                                toast.setGravity( Gravity.TOP, 0, 130)
                                toast.show()
                            }
                        }
                    })
                }
            }
        })
    }
}
