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
        resolveOnce("cognito-identity.eu-central-1.amazonaws.com");
        super.onCreate();
    }

    /**
     * The JDK reads the hosts file (-Djdk.net.hosts.file) through an interruptible channel: a
     * lookup on an S3 transfer thread that the app cancels fails, and lookups of the same host
     * waiting on it share the failure. A device's resolver doesn't; so the host is resolved here,
     * on the test's thread, and the pom keeps what is resolved (sun.net.inetaddr.ttl=-1).
     */
    private static void resolveOnce(String host) {
        try {
            java.net.InetAddress.getByName(host);
        } catch (java.net.UnknownHostException e) {
            throw new AssertionError("not in the hosts file: " + host, e);
        }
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
        // The next test's app starts as a new process does: MainActivity loads the user's settings
        // again, and what the app kept in static fields is dropped, with the local broadcast
        // receivers of this test's screens (Robolectric destroys no activity at a test's end).
        Sybevex.isRunning = false;
        io.branch.referral.BranchTestReset.destroy();
        com.sybevex.android.ui.photo.PhotoProvider.Companion.clear();
        com.sybevex.android.extra.model.SybevexUser.setPostTags(new java.util.ArrayList<>());
        com.sybevex.android.extra.DataStore.hashtags.clear();
        com.sybevex.android.extra.DataStore.notifications = new java.util.ArrayList<>();
        com.sybevex.android.extra.DataStore.notificationsNextURL = null;
        com.sybevex.android.extra.DataStore.unreadNotifications = 0;
        try {
            java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The windows of this test's screens close, so that work of theirs that ends late lays out
        // nothing in the next test.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            android.view.View window = windows.getRootView(name);
            // A dialog's window may have closed with its screen's.
            if (window != null) windows.removeView(window, true);
        }
    }
}
