/*
 * Drives the app's push handling without a real messaging service. Each test has the local servers
 * record a push for a signed-up user, and lastPush reads that record back from the push log in the
 * run directory. receive then rebuilds the record as a RemoteMessage bundle and hands it to a
 * freshly set up NotificationService. The first test checks the notification posted for a push
 * without push_id, and that tapping it brings MainActivity to request the push's link. The second
 * checks that a push with push_id and data raises the notifications badge, and that the
 * invitation's notification starts MainActivity after the activity has stopped.
 */
package com.sybevex.android;

import static com.sybevex.android.NotificationsTest.startMain;
import static com.sybevex.android.NotificationsTest.tell;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.network.Push;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.List;

/**
 * Firebase's part is played by handing NotificationService a RemoteMessage made of a push the
 * servers recorded (push.jsonl). A push without push_id is a local notification on the channel of
 * its view, and a tap opens its view and link; a Parse push goes through PushReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void backendPushShowsOnItsChannelAndATapOpensItsTarget() throws Exception {
        ParseUser nora = LocalServers.signUp("Nora", "Berg");
        ActivityController<MainActivity> main = startMain();
        // The nanosecond suffix makes this link one no earlier run requested, so the final wait
        // can only be met by this test's tap.
        String link = "/api/schedule/v1/children/ella-" + System.nanoTime() + "/dates/2025-03-03";
        // lastPush below expects the servers to have recorded a push for this user's object id
        // carrying this alert JSON.
        tell(nora.getObjectId(), "{\"title\":\"Ella is absent\",\"body\":\"Reported by Bo\",\"view\":\"Schedule.ChildDate\",\"link\":\"" + link + "\"}");

        // The recorded alert's fields are copied into the flat string keys of a RemoteMessage
        // bundle: title and body under the notification keys, view and link as plain data entries.
        JSONObject alert = lastPush(nora).getJSONObject("alert");
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", alert.getString("title"));
        message.putString("gcm.n.body", alert.getString("body"));
        message.putString("view", alert.getString("view"));
        message.putString("link", alert.getString("link"));
        receive(message);

        // The shadow manager returns null for an id nothing was posted under, so if the service
        // used another id the next line fails with a NullPointerException.
        Notification shown = shadowOf(notifications()).getNotification(1);
        // The channel id must equal the push's view value, which is how a push lands on its view's
        // channel.
        assertEquals("Schedule.ChildDate", shown.getChannelId());
        assertEquals("Ella is absent", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Under Robolectric, sending the content intent records the started activity instead of
        // showing it, and Screens.nextIntent reads that intent back.
        shown.contentIntent.send();
        Intent tapped = Screens.nextIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        // The tapped intent reaches the already running activity through pause, newIntent and
        // resume. The test then waits until the backend host has seen a request for the link.
        main.pause().newIntent(tapped).resume();
        Looping.until(() -> NotificationsTest.requested("backend.example", link));
    }

    /**
     * A push the app sent through Parse (cloud push) goes to PushReceiver: while the app runs it
     * reloads the notifications (the badge shows what came since), and opening it starts the app
     * when it isn't running.
     */
    @Test
    public void parsePushReloadsAndItsOpenStartsTheApp() throws Exception {
        ParseUser nora = LocalServers.signUp("Nora", "Berg");
        String group = NotificationsTest.create("Hashtag", "{\"name\":\"Birch\"}");
        tell(nora.getObjectId(), "{\"title\":\"The menu of week 12 is out\"}");
        ActivityController<MainActivity> main = startMain();
        TextView badge = main.get().findViewById(R.id.tab_3_notifier);
        // The first notification is told before the main screen starts, so the badge reads 1 once
        // loading ends; this is the baseline for the later count.
        Looping.until(() -> badge.getText().toString().equals("1"));

        // A second notification is told before the invite, so the reload that the Parse push
        // triggers must lift the badge from 1 to 2.
        tell(nora.getObjectId(), "{\"title\":\"Ella was checked in\"}");
        Hashtag birch = ParseObject.createWithoutData(Hashtag.class, group);
        // The one-element array lets the callback lambda set a flag that the test thread polls. It
        // becomes true only when the callback's error is null.
        boolean[] sent = {false};
        Push.invite(main.get(), nora, birch, (e) -> sent[0] = e == null);
        Looping.until(() -> sent[0]);
        Bundle message = new Bundle();
        // The push_id routes the message the Parse way, and its nanosecond suffix keeps it unique.
        // data carries the newest recorded alert as a JSON string.
        message.putString("push_id", "p" + System.nanoTime());
        message.putString("data", lastPush(nora).getJSONObject("alert").toString());
        receive(message);

        Looping.until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        // The invite is taken to be the last posted notification, since it was received after
        // every other one.
        Notification invite = shown.get(shown.size() - 1);
        assertEquals("Nora Berg invited you to Birch", invite.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Pausing and stopping the activity before the tap is what makes the open path have to
        // start MainActivity anew.
        main.pause().stop();
        invite.contentIntent.send();
        assertEquals(MainActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
    }

    private static NotificationManager notifications() {
        // Robolectric's shadow of this manager keeps every posted notification, which the tests
        // read through shadowOf.
        return (NotificationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Firebase's part: hands the message to the app's messaging service. */
    private static void receive(Bundle message) throws Exception {
        // setupService creates and starts a new service instance on each call, and the message
        // goes straight to onMessageReceived.
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage(message));
        // The always-true condition makes Looping.until return on its first check, so it only
        // serves to pass through Looping once after delivery.
        Looping.until(() -> true);
    }

    /** The last push the servers recorded for the user (RUN_DIR/push.jsonl). */
    private static JSONObject lastPush(ParseUser user) throws Exception {
        List<String> lines = Files.readAllLines(LocalServers.runDir().toPath().resolve("push.jsonl"));
        // The scan runs from the end, so the newest matching record wins.
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject push = new JSONObject(lines.get(i));
            // The id is matched with its quotes inside the serialized users array. With users
            // ["abc1"], the id abc does not match, because "\"abc\"" is not contained.
            if (push.getJSONArray("users").toString().contains("\"" + user.getObjectId() + "\"")) return push;
        }
        // The test fails outright rather than going on with null.
        throw new AssertionError("no push for " + user.getObjectId());
    }
}
