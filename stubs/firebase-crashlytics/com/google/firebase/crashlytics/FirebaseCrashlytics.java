/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), Google's crash
 * reporting service: the versions served need Firebase sessions and Google's servers, so this
 * plain stand-in keeps what the app tells it (the user id) and reports nowhere.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Log.d("FirebaseCrashlytics", "user " + identifier);
    }

    public String getUserId() {
        return userId;
    }
}
