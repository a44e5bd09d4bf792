package com.sybevex.android.ui.account;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page at the "url" extra under the "title" extra. Optional boolean extras:
 * "injectAuth" sends the user's session token as a Bearer Authorization header with the first
 * load, "enableJavascript" turns JavaScript on, "updateTitleFromPage" replaces the title with the
 * page's own once it is known.
 */
public class WebViewActivity extends SybevexActivity {

    private WebView webView;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_webview);

        ImageButton closeButton = findViewById(R.id.toolbar_left);
        closeButton.setOnClickListener(finisher);

        title = findViewById(R.id.account_webview_title);
        title.setText(getIntent().getStringExtra("title"));

        webView = findViewById(R.id.account_webview);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("enableJavascript", false));

        if (getIntent().getBooleanExtra("updateTitleFromPage", false)) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String pageTitle) {
                    title.setText(pageTitle);
                }
            });
        }

        String url = getIntent().getStringExtra("url");
        ParseUser user = ParseUser.getCurrentUser();
        if (getIntent().getBooleanExtra("injectAuth", false) && user != null) {
            // The same header the backend calls carry (AuthorizationInterceptor).
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + user.getSessionToken());
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
