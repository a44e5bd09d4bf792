package com.sybevex.android;

import android.Manifest;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The application as tests run it (Robolectric picks Test + the manifest's application class):
 * the app's own start-up, with the network-state and internet permissions that a device grants at
 * install and Robolectric doesn't; after each test the user is logged out and Parse reset, so the
 * next test's application starts it afresh.
 */
public class TestSybevex extends Sybevex implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseUser.logOut();
        ParseTestReset.destroy();
        // The next test's app starts as a new process does: MainActivity loads the user's settings again.
        Sybevex.isRunning = false;
        io.branch.referral.BranchTestReset.destroy();
    }
}
