/*
 * Runs a third-party login page inside a WebView, with the callback, login and completion URLs
 * taken from intent extras. The page client watches every navigation: a URL starting with the
 * callback URL goes to IntegrationLogin.login along with the completion link, and the view is
 * cleared and hidden. Ordinary network URLs stay in the view, and other schemes go to an installed
 * app when one exists. The back button walks the page history before it leaves the activity.
 */
package com.sybevex.android.ui.login

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.backend.Backend

class LoginWebviewActivity : SybevexActivity() {
    /**
     * Both are created when the activity object is built, before onCreate, and the login helper
     * uses this same backend.
     */
    val backend = Backend(this, false)
    val integrationLogin = IntegrationLogin(backend, this)

    private var webview: WebView? = null
    private var prevUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_webview)

        val callbackUrl = intent.getStringExtra("callbackUrl")
        val loginUrl = intent.getStringExtra("loginUrl")
        val completeLoginLink = intent.getStringExtra("completeLoginLink")

        val webView = findViewById<WebView>(R.id.webview)
        webView.webViewClient = object : WebViewClient() {
            // Checks run in order: callback match first, then network URLs, then external
            // handling.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                if (url.startsWith(callbackUrl)) {
                    integrationLogin.login(completeLoginLink, url, null, false)
                    webView.clearCache(true)
                    webView.visibility = View.GONE
                    // Returning false lets the hidden view still load the callback URL after it
                    // has been handed to the login helper.
                    return false
                }

                if (URLUtil.isNetworkUrl(url)) {
                    return false
                }

                // Otherwise allow the OS to handle it
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Checking for a matching activity first avoids starting an intent that nothing
                // can handle.
                val list = packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY)
                if (list.isNotEmpty()) {
                    startActivity(intent)
                    return true
                } else {
                    // When no app handles this one scheme, a store listing is opened instead and
                    // the navigation is consumed.
                    if (url.startsWith("bankid://")) {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.bankid.bus")))
                        return true
                    }
                }
                return false
            }
        }

        // Cookies are cleared before loading, so the login page does not reuse a session from an
        // earlier visit.
        CookieManager.getInstance().removeAllCookies(null)
        val settings = webView.settings
        settings.setJavaScriptEnabled(true)
        webView.loadUrl(loginUrl)
        webview = webView
    }

    override fun onBackPressed() {
        if (webview != null && webview!!.visibility == View.VISIBLE) {
            if (webview != null && webview!!.canGoBack()) {
                // prevUrl holds the URL from before the last goBack. If going back from B leaves
                // the page on A, the next press compares A with B, records A and goes back again.
                // If a redirect keeps the page on A, then A equals prevUrl and the activity closes
                // instead.
                if (prevUrl == webview?.url) {
                    super.onBackPressed()
                } else {
                    prevUrl = if(webview?.url == null) null else webview?.url
                    webview?.goBack()
                }
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

}
