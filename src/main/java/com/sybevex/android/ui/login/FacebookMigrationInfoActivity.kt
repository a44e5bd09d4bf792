/*
 * Explains the Facebook migration in three numbered steps and sends the user on to
 * FacebookMigrationEmailActivity. onCreate joins the three step strings into a small HTML ordered
 * list and renders it in a TextView. The back and next buttons only handle navigation, each with
 * its own slide transition.
 */
package com.sybevex.android.ui.login

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Html.FROM_HTML_MODE_COMPACT
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R

class FacebookMigrationInfoActivity : SybevexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.facebook_migration_info)

        //Initialize views
        setupBackButton()
        setupNextButton()

        //Get strings
        val string1 = getString(R.string.fb_migration_label4a)
        val string2 = getString(R.string.fb_migration_label4b)
        val string3 = getString(R.string.fb_migration_label4c)
        // The strings are inserted without escaping, so any markup inside them is read as HTML.
        // The <br><br> after the first two items adds a blank line between the steps.
        val htmlText =
            "<html>" +
                    "<body style='font-family:sans-serif; font-size:14'>" +
                    "<ol>" +
                    "<li>" + string1 + "<br><br></li>" +
                    "<li>" + string2 + "<br><br></li>" +
                    "<li>" + string3 + "</li>" +
                    "</ol>" +
                    "</body>" +
                    "</html>"

        //Set content text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above, fromHtml needs a mode flag, and COMPACT is used. Older versions
            // only have the one-argument overload used in the else branch.
            findViewById<TextView>(R.id.fbMigrationTextView4).text = Html.fromHtml(htmlText, FROM_HTML_MODE_COMPACT)
        } else {
            findViewById<TextView>(R.id.fbMigrationTextView4).text = Html.fromHtml(htmlText)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    //MARK: Setup functions

    private fun setupBackButton(){

        //Get back button
        val backButton = findViewById<ImageButton>(R.id.facebookBackButton)
        backButton.setOnClickListener {
            // This calls super.onBackPressed directly, so the override above is bypassed and the
            // exit transition is set again here.
            super.onBackPressed()
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
        }
    }

    private fun setupNextButton(){

        //Get next button
        val nextButton = findViewById<Button>(R.id.nextButton)
        nextButton.setOnClickListener {

            //Set animation
            val bndlanimation = ActivityOptions.makeCustomAnimation(
                applicationContext, R.anim.slide_left_top, R.anim.slide_left_bottom)
                .toBundle()

            //Go to next activity
            intent = Intent(this@FacebookMigrationInfoActivity, FacebookMigrationEmailActivity::class.java)
            // The bundle from makeCustomAnimation applies the slide_left_top/slide_left_bottom
            // animations to this start only.
            startActivity(intent, bndlanimation)
        }
    }

}
