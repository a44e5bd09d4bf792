/*
 * Asks for an email address while a Facebook login is being migrated, and normalises and checks
 * that address. It then looks up the matching Parse user and offers to send a password reset email
 * to that address. After a successful reset request, it shows a confirmation toast and, one second
 * later, opens LoginPasswordActivity with the user's first name, username and object id. The
 * progress bar is shown when Next is pressed and hidden on every outcome: after invalid input, or
 * when the user lookup returns. Lookup failures are split into "email not found" and a generic
 * error.
 */
package com.sybevex.android.ui.login

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.RequestPasswordResetCallback
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.network.Queries
import java.util.Locale

class FacebookMigrationEmailActivity : SybevexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.facebook_migration_email)

        //Initialize views
        setupBackButton()
        setupNextButton()

    }

    /**
     * Both the system back key and the on-screen back button leave with the same
     * enter_left/exit_right transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    //MARK: Setup functions

    private fun setupBackButton(){

        //Get back button
        val backButton = findViewById<ImageButton>(R.id.loginMigrationBackButton)
        // This calls super.onBackPressed directly, so the override above is bypassed and the
        // transition is applied again here.
        backButton.setOnClickListener {
            super.onBackPressed()
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
        }
    }

    private fun setupNextButton(){

        //Get next button
        val nextButton = findViewById<Button>(R.id.loginFBEmailNextButton)
        nextButton.setOnClickListener {

            //Show Progress Indicator
            val progressIndtactor = findViewById<ProgressBar>(R.id.loginFBEmailProgressBar)
            progressIndtactor.visibility = VISIBLE

            //Get Email EditText
            val editTextEmail = findViewById<EditText>(R.id.loginFBEmailEditText)
            var emailString = editTextEmail.text.toString()
            var startIndex: Int = 0
            var endIndex: Int = emailString.length-1
            var startFound: Boolean = false
            // Empty input skips the loop, because endIndex is -1. All-blank input pushes
            // startIndex past endIndex. In both cases the result is an empty string.
            while( startIndex <= endIndex ){
                val index = if(!startFound) startIndex else endIndex
                val spaceFound = emailString[index] <= ' '
                if( !startFound ){
                    if( !spaceFound ){
                        startFound = true
                    } else {
                        startIndex++
                    }
                } else {
                    if( spaceFound ){
                        endIndex--
                    } else {
                        break
                    }
                }
            }
            emailString = emailString.subSequence(startIndex, endIndex+1).toString()
            // Locale.ROOT keeps lowercasing independent of the device language; for example, a
            // Turkish locale would map 'I' to a dotless i.
            emailString = emailString.lowercase(Locale.ROOT)

            if (isValidEmail(emailString)) {
                showPasswordDialog(emailString)
            } else {

                //Hide progress updicator
                val progressIndtactor = findViewById<ProgressBar>(R.id.loginFBEmailProgressBar)
                progressIndtactor.visibility = INVISIBLE

                val message = getString(R.string.login_email_invalid)
                // Every toast on this screen is pinned to the top with a 130 px vertical offset.
                val toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.TOP, 0, 130)
                toast.show()
            }

        }
    }

    /**
     * Looks up the account for this address first, so a reset is only offered for an email that
     * matches a user.
     */
    private fun showPasswordDialog(email:String) {

        //Search for user
        val query = Queries.userQuery(email)

        //Get user object
        query.getFirstInBackground(object : GetCallback<ParseUser> {

            override fun done(`object`: ParseUser?, e: ParseException?) {

                //Hide progress updicator
                val progressIndtactor = findViewById<ProgressBar>(R.id.loginFBEmailProgressBar)
                // The spinner started by the Next button is hidden before either branch runs.
                progressIndtactor.visibility = INVISIBLE

                if (e == null) {

                    //Dialog
                    val builder = AlertDialog.Builder(this@FacebookMigrationEmailActivity, R.style.forgot_password_dialog)
                    builder.setTitle(R.string.login_password_restore)
                    // The dialog shows the exact normalised address that the reset email will go
                    // to.
                    builder.setMessage(getString(R.string.login_password_restore_email) + " " + email)

                    //Dialog
                    builder.setPositiveButton(R.string.login_password_restore_confirm
                    ) { _, _ -> ParseUser.requestPasswordResetInBackground(
                        email,
                        object : RequestPasswordResetCallback {
                            override fun done(e: ParseException?) {

                                //Set message
                                var message = if (e == null) {

                                    //Set text
                                    val confirmation = getString(R.string.login_password_restore_confirmation)

                                    //Delay & start next intent
                                    Handler().postDelayed(
                                        {

                                            //Set animation
                                            val bndlanimation =
                                                ActivityOptions.makeCustomAnimation(
                                                    applicationContext,
                                                    R.anim.slide_left_top,
                                                    R.anim.slide_left_bottom
                                                ).toBundle()

                                            //Go to next activity
                                            val intent = Intent(
                                                this@FacebookMigrationEmailActivity,
                                                LoginPasswordActivity::class.java
                                            )
                                            // object is the user returned by the lookup. Its
                                            // firstName, username and objectId go to
                                            // LoginPasswordActivity as extras.
                                            intent.putExtra(
                                                "first_name",
                                                `object`!!.getString("firstName")
                                            )
                                            intent.putExtra(
                                                "username",
                                                `object`.getString("username")
                                            )
                                            intent.putExtra(
                                                "object_id",
                                                `object`.objectId
                                            )
                                            startActivity(intent, bndlanimation)

                                        }, 1000)

                                    confirmation

                                } else {

                                    //Set text
                                    getString(R.string.login_password_restore_failed)

                                }

                                //Compose toast
                                val toast =
                                    Toast.makeText(this@FacebookMigrationEmailActivity, message, Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.TOP, 0, 130)
                                toast.show()

                            }
                        })
                    }

                    //Dialog
                    builder.setNegativeButton(R.string.cancel, null)

                    //Show Dialog
                    builder.show()

                } else {

                    //If email not found
                    if (e.code == ParseException.OBJECT_NOT_FOUND) {

                        // getFirstInBackground reports OBJECT_NOT_FOUND when no user matches the
                        // query, so this case means the address is not registered.
                        val message = getString(R.string.login_email_not_found)
                        val toast = Toast.makeText(applicationContext, message, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.TOP, 0, 130)
                        toast.show()

                    } else {

                        // Any other error code, for example a network failure, gets this fixed
                        // text.
                        val message = "Unknown Error, Please try again"
                        val toast = Toast.makeText(applicationContext, message, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.TOP, 0, 130)
                        toast.show()
                    }
                }
            }
        })
    }

}
