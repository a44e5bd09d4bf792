package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.parse.ParseUser;
import com.sybevex.android.ui.activities.NotificationsFragment;
import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.photo.PhotoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;


/**
 * The notifications tab lists what happened to the user (Parse Activities and the backend's
 * own notifications), newest first, loads the next page when scrolled to the end, and a tap opens
 * what the notification points at. Also the helpers of the badge and push tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void listsPagesAndOpensAPost() throws Exception {
        String bo = user("Bo Holm");
        ParseUser nora = LocalServers.signUp("Nora", "Berg");
        String group = create("Hashtag", "{\"name\":\"Birch\",\"createdBy\":" + pointer("_User", bo) + "}");
        JSONArray joins = new JSONArray();
        for (int i = 1; i <= 24; i++) {
            joins.put(new JSONObject().put("method", "POST").put("path", "/parse/classes/Activities").put("body", new JSONObject(
                    activity("joinedHashtag", bo, nora.getObjectId()) + ",\"content\":\"Bo joined Birch " + i + "\",\"hashtag\":" + pointer("Hashtag", group) + "}")));
        }
        LocalServers.parse("POST", "/batch", new JSONObject().put("requests", joins).toString());
        String photo = create("Photo", "{\"createdBy\":" + pointer("_User", nora.getObjectId()) + "}");
        create("Activities", activity("like", bo, nora.getObjectId()) + ",\"content\":\"Bo likes your photo\",\"photo\":" + pointer("Photo", photo) + "}");

        Activity main = Screens.startApp();
        Screens.click(main, R.id.tab_activities);
        RecyclerView list = list(main);
        Looping.until(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        Looping.until(() -> list.getAdapter().getItemCount() == 25);

        list.scrollToPosition(0);
        Looping.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Bo likes your photo", title(list, 0));
        Screens.click(list.findViewHolderForAdapterPosition(0).itemView);
        Intent opened = Screens.nextIntent();
        assertEquals(PhotoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(photo, opened.getStringExtra("ID"));
    }

    /** A group notification opens the group for a member; for anyone else nothing opens. */
    @Test
    public void opensAGroupOnlyForItsMembers() throws Exception {
        String bo = user("Bo Holm");
        ParseUser nora = LocalServers.signUp("Nora", "Berg");
        String theirs = create("Hashtag", "{\"name\":\"Oak\",\"createdBy\":" + pointer("_User", bo) + "}");
        create("Activities", activity("leftHashtag", bo, nora.getObjectId()) + ",\"hashtag\":" + pointer("Hashtag", theirs) + "}");
        String ours = create("Hashtag", "{\"name\":\"Birch\",\"createdBy\":" + pointer("_User", bo)
                + ",\"sharedWith\":[" + pointer("_User", nora.getObjectId()) + "]}");
        create("Activities", activity("newAdmin", bo, nora.getObjectId()) + ",\"hashtag\":" + pointer("Hashtag", ours) + "}");

        Activity main = Screens.startApp();
        RecyclerView list = list(main);
        Looping.until(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Bo Holm became admin of Birch", title(list, 0));

        Screens.click(list.findViewHolderForAdapterPosition(1).itemView);
        Looping.until(() -> ((MainActivity) main).getSupportFragmentManager().getFragments().stream()
                .noneMatch((f) -> f instanceof androidx.fragment.app.DialogFragment));
        assertEquals(null, shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).peekNextStartedActivity());

        Screens.click(list.findViewHolderForAdapterPosition(0).itemView);
        Intent opened = Screens.nextIntent();
        assertEquals(HashtagActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ours, opened.getStringExtra("ID"));
    }

    /** A schedule or calendar notification of the backend hands its link to NotificationHandler. */
    @Test
    public void opensAChildOverviewByItsLink() throws Exception {
        ParseUser nora = LocalServers.signUp("Nora", "Berg");
        String link = "/api/schedule/v1/children/ella-" + System.nanoTime();
        tell(nora.getObjectId(), "{\"title\":\"New schedule for Ella\",\"view\":\"Schedule.ChildOverview\",\"link\":\"" + link + "\"}");

        Activity main = Screens.startApp();
        RecyclerView list = list(main);
        Looping.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        Screens.click(list.findViewHolderForAdapterPosition(0).itemView);
        Looping.until(() -> requested("backend.schedule.example", link));
    }

    // Helpers of the notification tests

    static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /** The start of an Activities row's JSON (without its closing brace). */
    static String activity(String type, String from, String to) {
        return "{\"type\":\"" + type + "\",\"fromUser\":" + pointer("_User", from) + ",\"toUsers\":[" + pointer("_User", to) + "]";
    }

    /** Makes a row on Parse with the master key; answers its objectId. */
    static String create(String className, String json) throws Exception {
        return new JSONObject(LocalServers.parse("POST", "/classes/" + className, json)).getString("objectId");
    }

    /** Another Parse user (not logged in here); answers its objectId. */
    static String user(String name) throws Exception {
        return new JSONObject(LocalServers.parse("POST", "/users", "{\"username\":\"u" + System.nanoTime() + "@example.com\",\"password\":\"password-1\",\"name\":\"" + name + "\"}")).getString("objectId");
    }

    /** Starts the app at Splash, as Screens.startApp does, keeping MainActivity's controller. */
    static ActivityController<MainActivity> startMain() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Screens.nextIntent()).setup();
        Looping.until(() -> true);
        return main;
    }

    /** What another backend API tells the user (the stand-in's lib.notify, through its /stub route). */
    static void tell(String userId, String json) throws Exception {
        LocalServers.stub("POST", "/stub/notifications/v1/notifications/" + userId, json);
    }

    /** The current user's unread count as the backend answers it. */
    static int unreadOnServer() throws Exception {
        String page = LocalServers.api(ParseUser.getCurrentUser().getSessionToken(), "GET", "/api/notifications/v1/notifications", null);
        return new JSONObject(page).getJSONObject("meta").getInt("unreadNotifications");
    }

    /** The list of the notifications tab (the home tab has a recyclerView too). */
    static RecyclerView list(Activity main) {
        return ((MainActivity) main).getSupportFragmentManager().getFragments().stream()
                .filter((f) -> f instanceof NotificationsFragment).findFirst().get().requireView().findViewById(R.id.recyclerView);
    }

    static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.titleTextView)).getText().toString();
    }

    /** Whether the backend stand-in was asked for the path on the host (its log, RUN_DIR/backend.log). */
    static boolean requested(String host, String path) {
        try {
            return Files.readAllLines(LocalServers.runDir().toPath().resolve("backend.log")).stream()
                    .anyMatch((line) -> line.contains(" GET " + host + " " + path + " "));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
