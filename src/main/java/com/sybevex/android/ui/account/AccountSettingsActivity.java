/*
 * Builds the account settings screen from four buttons. Two open fixed legal pages in
 * WebViewActivity under a localized title. Log out shows a progress dialog, runs the inherited
 * logOut task and then goes to the login screen.
 */
package com.sybevex.android.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import bolts.Continuation;
import bolts.Task;

import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;

/**
 * Account settings, opened from AccountActivity: the terms and privacy pages, and log out, which
 * unlinks this device and returns to the welcome screen.
 */
public class AccountSettingsActivity extends SybevexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_settings);

        ImageButton closeButton = findViewById(R.id.toolbar_left);
        // The toolbar's left button shares the inherited finisher listener, as WebViewActivity
        // does.
        closeButton.setOnClickListener(finisher);

        Button terms = findViewById(R.id.account_settings_terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPage("https://legal.example/terms", R.string.account_terms_of_service);
            }
        });

        Button privacy = findViewById(R.id.account_settings_privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPage("https://legal.example/privacy", R.string.account_privacy_policy);
            }
        });

        Button logOut = findViewById(R.id.account_settings_logout);
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog(s(R.string.account_logging_out));
                // continueWith, so the user leaves the account even if the logout fails.
                logOut().continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        // The continuation runs on Task.UI_THREAD_EXECUTOR, given as the second
                        // argument, so dismissing the dialog and starting an activity happen on
                        // the main thread.
                        dismissDialog();
                        // The activity is named explicitly because inside the anonymous
                        // Continuation, this is the continuation.
                        startLoginActivity(AccountSettingsActivity.this);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        });
    }

    /**
     * Only the url and title extras are set, so WebViewActivity loads the page without the auth
     * header, JavaScript or title updates, since those extras default to false there.
     */
    private void openPage(String url, int titleId) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getString(titleId));
        startActivity(intent);
    }
}
