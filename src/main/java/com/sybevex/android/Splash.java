/*
 * Routes a launch once the screen is created: run checks SybevexUser for a logged-in user and goes
 * to the main screen, starting a background refresh of the Parse current user first, or to the
 * login screen otherwise.
 */
package com.sybevex.android;

import android.os.Bundle;
import android.os.Handler;

import com.parse.ParseUser;
import com.sybevex.android.extra.model.SybevexUser;

public class Splash extends SybevexActivity implements Runnable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A delay of 0 still defers run to a later turn of the current thread's message loop, so
        // navigation happens after onCreate returns.
        new Handler().postDelayed(this, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void run() {
        if (SybevexUser.getLoggedInUser() != null) {
            try {
                // The fetch is not awaited, and a failure to start it is only printed, so
                // navigation to the main screen goes ahead either way.
                ParseUser.getCurrentUser().fetchIfNeededInBackground();
            } catch (Exception e) {
                e.printStackTrace();
            }
            startMainActivity(this);
        } else {
            startLoginActivity(this);
        }
    }
}
