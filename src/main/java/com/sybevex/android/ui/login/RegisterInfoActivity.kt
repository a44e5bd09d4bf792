/*
 * Collects the new user's first and last name as the second registration step and passes them on.
 * The Next button trims both fields. When both are non-empty it starts the password screen,
 * passing the username it was given plus the two names as extras; otherwise it shows a toast near
 * the top. The back button returns to the previous screen with a left-entering animation.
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
import android.widget.Toast
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R

class RegisterInfoActivity : SybevexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_info)
        setupBackButton()
        setupNextButton()
    }

    private fun setupBackButton() {
        findViewById<ImageButton>(R.id.register_info_back_button).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                    overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
                }

            })
    }

    private fun setupNextButton() {
        findViewById<Button>(R.id.register_info_button).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    var firstNameEditText = findViewById<EditText>(R.id.register_info_first_edit_text)
                    var lastNameEditText = findViewById<EditText>(R.id.register_info_last_edit_text)
                    // The trim predicate drops every leading and trailing char at or below a
                    // space, so a field holding only spaces or tabs becomes empty and fails the
                    // check below.
                    var firstName = firstNameEditText.text.toString().trim { it <= ' ' }
                    var lastName = lastNameEditText.text.toString().trim { it <= ' ' }
                    if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
                        // Read here, before the local named intent below shadows the activity's
                        // own intent, so this is the username extra this screen was started with.
                        var username = intent.getStringExtra("username")
                        var bundle = ActivityOptions.makeCustomAnimation(applicationContext, R.anim.slide_left_top, R.anim.slide_left_bottom).toBundle()
                        var intent = Intent(Intent(this@RegisterInfoActivity, RegisterPasswordActivity::class.java))
                        intent.putExtra("username", username)
                        intent.putExtra("first_name", firstName)
                        intent.putExtra("last_name", lastName)
                        startActivity(intent, bundle)
                    } else {
                        var toast =  Toast.makeText(applicationContext, R.string.register_name_invalid, Toast.LENGTH_LONG)
                        // Gravity TOP with a y offset of 130 puts the message near the top of the
                        // screen instead of the default bottom position.
                        toast.setGravity(Gravity.TOP, 0, 130)
                        toast.show()
                    }
                }
            }
        )
    }

}
