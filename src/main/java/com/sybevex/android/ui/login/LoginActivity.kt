/*
 * Shows the login choice screen and the app version. onCreate sets the layout before wiring the
 * three buttons, because each button is looked up in that layout. The back button closes this
 * screen with its own transition. The email and Facebook buttons each start another activity with
 * the same custom slide animation.
 */
package com.sybevex.android.ui.login

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R

class LoginActivity: SybevexActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.login)

        setupBackButton()
        setupLoginEmailButton()
        setupLoginFacebookButton()

        val appVersion = findViewById<TextView>(R.id.app_version)
        // Produces "Sybevex Android 1.04". The version is fixed in the code rather than read from
        // the package.
        appVersion.text = String.format("Sybevex Android %s", "1.04")
    }

    private fun setupBackButton() {
        val backButton = findViewById<ImageButton>(R.id.loginBackButton)
        backButton.setOnClickListener {
            super.onBackPressed()
            // Called right after the back press, so these animations replace the default exit
            // transition.
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
        }
    }

    private fun setupLoginEmailButton() {
        val loginEmailButton = findViewById<Button>(R.id.loginEmailButton)
        loginEmailButton.setOnClickListener {
            intent = Intent(this@LoginActivity, LoginEmailActivity::class.java)
            // makeCustomAnimation turns the two animation resources into an options bundle, which
            // startActivity applies to this transition only.
            val bundle = ActivityOptions.makeCustomAnimation(this@LoginActivity.applicationContext, R.anim.slide_left_top, R.anim.slide_left_bottom).toBundle()
            startActivity(intent, bundle)
        }
    }

    private fun setupLoginFacebookButton() {
        val loginFBButton = findViewById<Button>(R.id.loginFacebookButton)
        loginFBButton.setOnClickListener {
            intent = Intent(this@LoginActivity, FacebookMigrationInfoActivity::class.java)
            val bundle = ActivityOptions.makeCustomAnimation(this@LoginActivity.applicationContext, R.anim.slide_left_top, R.anim.slide_left_bottom).toBundle()
            startActivity(intent, bundle)
        }
    }
}
