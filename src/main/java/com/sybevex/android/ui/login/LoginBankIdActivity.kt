/*
 * Opens an external login URL and polls the backend to finish the login. onCreate schedules
 * repeated polling calls to IntegrationLogin.login, then launches the URL. Polling continues until
 * onDestroy cancels the timer.
 */
package com.sybevex.android.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.backend.Backend
import java.util.Timer
import java.util.TimerTask

class LoginBankIdActivity : SybevexActivity() {

    val backend: Backend = Backend(this, false)
    private var timer = Timer()
    private val integrationLogin = IntegrationLogin(backend, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.login_bankid)

        val loginUrl: String? = intent.getStringExtra("loginUrl")
        // The completeLoginLink extra must be supplied by the caller; the session id may be missing.
        val sessionId: String? = intent.getStringExtra("sessionId")
        val completeLoginLink: String = intent.getStringExtra("completeLoginLink")

        // The first attempt comes after 2000 ms and then one every 2000 ms, on the timer's own
        // background thread.
        timer.scheduleAtFixedRate(TryLogin(integrationLogin, completeLoginLink, sessionId), 2000, 2000)

        val uri = Uri.parse(loginUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()

        timer.cancel()
    }

    // Polls the backend until the external login has been completed.
    class TryLogin(private val integrationLogin: IntegrationLogin, private val completeLoginLink: String, private val sessionId: String?) : TimerTask() {

        override fun run() {
            // callbackUrl is null, and poll is true, so client errors other than 404 leave the
            // activity open for the next tick.
            integrationLogin.login(completeLoginLink, null, sessionId, true)
        }
    }
}
