/*
 * Shows the welcome screen. Its two buttons open the login screen and the email registration
 * screen with a slide transition, and two phrases in the legal notice become links that open a web
 * view on the terms or the privacy page. onCreate sets the layout first, and only then do the
 * setup methods look up their views by id, so they rely on that order.
 */
package com.sybevex.android.ui.login

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.external.PatternEditableBuilder
import com.sybevex.android.ui.account.WebViewActivity
import java.util.regex.Pattern

class WelcomeActivity : SybevexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.welcome)

        // These calls must follow setContentView, because before the layout is set findViewById
        // finds nothing and the non-null view variables would fail.
        setupLoginButton()
        setupRegisterButton()
        setupLegalText()
    }

    private fun setupLoginButton() {
        val loginButton: Button = findViewById(R.id.login_button)
        loginButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The options bundle carries the enter and exit animations, and passing it to
                // startActivity applies them to this launch only.
                ActivityOptions
                        .makeCustomAnimation(applicationContext, R.anim.slide_left_top, R.anim.slide_left_bottom)
                        .toBundle()
                        .also { bundle ->
                            startActivity(Intent(this@WelcomeActivity, LoginActivity::class.java), bundle)
                        }
            }
        })
    }

    private fun setupRegisterButton() {
        val registerButton: Button = findViewById(R.id.register_button)
        registerButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // This uses the same transition as the login button, so only the target activity
                // differs between the two buttons.
                ActivityOptions
                        .makeCustomAnimation(applicationContext, R.anim.slide_left_top, R.anim.slide_left_bottom)
                        .toBundle()
                        .also { bundle ->
                            startActivity(Intent(this@WelcomeActivity, RegisterEmailActivity::class.java), bundle)
                        }
            }
        })
    }

    private fun setupLegalText() {
        val legalTextView:TextView = findViewById(R.id.legalTextView)
        // The full notice is set before the builders run, so they have text in which to find their
        // phrases.
        legalTextView.text = getString(R.string.login_info)

        // Each listener opens the web view with a "url" extra for the page and a "title" extra
        // taken from a string resource, so the title follows the app's language.
        val termsClickBehaviour = PatternEditableBuilder.SpannableClickedListener {
            Intent(this@WelcomeActivity, WebViewActivity::class.java)
                    .putExtra("url", "https://legal.example/terms")
                    .putExtra("title", getString(R.string.account_terms_of_service))
                    .run {
                        startActivity(this)
                    }
        }

        val privacyClickBehaviour = PatternEditableBuilder.SpannableClickedListener {
            Intent(this@WelcomeActivity, WebViewActivity::class.java)
                    .putExtra("url", "https://legal.example/privacy")
                    .putExtra("title", getString(R.string.account_privacy_policy))
                    .run {
                        startActivity(this)
                    }
        }

        // Each phrase pattern comes from a string resource, so the clickable words track the
        // localized notice. There is one builder per phrase, and both apply to the same TextView.
        PatternEditableBuilder()
                .addPattern(Pattern.compile(getString(R.string.legal_text_clickable_1)), -1, termsClickBehaviour)!!
                .into(findViewById(R.id.legalTextView))

        PatternEditableBuilder()
                .addPattern(Pattern.compile(getString(R.string.legal_text_clickable_2)), -1, privacyClickBehaviour)!!
                .into(findViewById(R.id.legalTextView))
    }

}
