/*
 * Stand-in for Parse's FCM module (com.parse:parse-fcm-android), which no registry serves: written
 * for this app from its callers. It hands Firebase pushes to the app's ParsePushBroadcastReceiver
 * and keeps the device token on the Parse installation.
 */
package com.parse.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseInstallation;

public class ParseFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Parse's pushes carry their payload as JSON in "data" and their channel in "channel".
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Intent intent = new Intent("com.parse.push.intent.RECEIVE");
        intent.putExtra("com.parse.Data", remoteMessage.getData().get("data"));
        intent.putExtra("com.parse.Channel", remoteMessage.getData().get("channel"));
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("deviceToken", token);
        installation.put("pushType", "gcm");
        installation.saveInBackground();
    }
}
