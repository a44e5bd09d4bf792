/*
 * Receives Firebase messages. A message carrying a push_id in its data goes to the Parse service's
 * own handling. Any other message is turned into a local notification built from its title and
 * body, whose tap opens MainActivity with the message's view and link as extras.
 */
package com.sybevex.android

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.parse.fcm.ParseFirebaseMessagingService

class NotificationService : ParseFirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        Log.d(TAG, "Message Notification Body: ${remoteMessage.notification?.body}")

        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body

        // Each data key may be absent, in which case the lookup yields null.
        val push_id = remoteMessage.data["push_id"]
        val link = remoteMessage.data["link"]
        val view = remoteMessage.data["view"]

        // Pushes with an id are handled by the Parse service
        if (push_id != null) {
            handlePush(remoteMessage)
        } else {
            handlePush(title, body, link, view)
        }
    }

    private fun handlePush(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
    }

    private fun handlePush(title:String?, body:String?, link: String?, view: String?) {
        // The view value doubles as the notification channel id, falling back to "Default" when
        // absent.
        val channel_id = view ?: "Default"
        // A tap opens MainActivity, whose handlePush reads the view and link extras.
        val open = Intent(this, MainActivity::class.java).putExtra("view", view).putExtra("link", link)

        val notification: Notification = NotificationCompat.Builder(applicationContext, channel_id)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_push_icon)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()

        // The fixed id 1 means each new notification replaces the one shown before.
        NotificationManagerCompat.from(this).notify(1, notification);
    }
}
