package com.sybevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseUser;
import com.sybevex.android.ui.presence.day.PresenceDayActivity;

import java.time.Duration;
import java.util.List;


/**
 * The presence tests' helpers: a staff user of a school of the backend
 * stand-in, the backend called as that user (to set up what another teacher did), the day screen
 * opened from the groups tab, and the texts a screen shows.
 */
final class PresenceRuns {
    private PresenceRuns() {}

    /** Signs up a teacher with the presence module who is staff at the school (e.g. "birch"). */
    static ParseUser staff(String school) throws Exception {
        ParseUser user = LocalServers.signUp("Tove", "Lund");
        LocalServers.setUserSettings(user.getObjectId(), "{\"roles\":[\"teacher\"]}");
        if (school != null) LocalServers.stub("PUT", "/stub/schools/v1/staff/" + user.getObjectId(), "{\"school\":\"" + school + "\"}");
        return user;
    }

    /** Calls the backend stand-in as the current user; answers the body, fails on an error. */
    static String api(String method, String path, String json) throws Exception {
        return LocalServers.api(ParseUser.getCurrentUser().getSessionToken(), method, path, json);
    }

    /** Sets a child's presence of today as another teacher does, e.g. ("ella", "checked-in", "08:00"). */
    static void setPresence(String childId, String presence, String time) throws Exception {
        api("PATCH", "/api/presence/v1/children/" + childId, "{\"data\":{\"type\":\"children\",\"id\":\"" + childId
                + "\",\"attributes\":{\"presence\":\"" + presence + "\"" + (time == null ? "" : ",\"validFrom\":\"" + time + "\"") + "}}}");
    }

    /** Starts the app, opens the groups tab and its presence row: the day screen. */
    static PresenceDayActivity openDay() throws Exception {
        Activity main = Screens.startApp();
        Screens.click(main, R.id.tab_hashtags);
        ListView list = main.findViewById(R.id.hashtag_list);
        Looping.until(() -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains(main.getString(R.string.menu_item_presence)));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        return Screens.next(main, PresenceDayActivity.class);
    }

    /** The texts the shown views hold, in layout order. */
    static List<String> texts(View view) {
        return Screens.texts(view);
    }

    /** Lets the main looper's clock run on, for what the screens do after a delay. */
    static void idleFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Looping.until(() -> true);
    }
}
