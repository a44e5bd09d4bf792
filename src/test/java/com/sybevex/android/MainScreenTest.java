package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.parse.ParseUser;
import com.sybevex.android.extra.KeyValue;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.ui.login.UpdateActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen: three tabs with their toolbars, back to home, the unread badge, the
 * app-open event and the user's fields saved on resume, and the user settings that change what
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        Posts.freshProcess();
    }

    @Test
    public void mainScreenTabsToolbarBadgeAndAppOpen() throws Exception {
        ParseUser me = LocalServers.signUp("Maja", "Berg");
        LocalServers.setUserSettings(me.getObjectId(), "{\"prohibitions\":[\"CannotCreateGroup\"]}");

        MainActivity main = (MainActivity) Screens.startApp();
        ViewPager pager = main.findViewById(R.id.pager);
        TextView title = main.findViewById(R.id.toolbar_title);
        Looping.until(() -> SybevexUser.getProhibitions().length == 1);

        // Home first: the logo, no title; no groups: the empty view, without "create group",
        // which the settings prohibit
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_img).getVisibility());
        assertEquals(View.INVISIBLE, title.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.createGroupButton).getVisibility());
        Looping.until(() -> main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);

        // Groups tab: the user's name and the settings button
        Screens.click(main, R.id.tab_hashtags);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Maja Berg", title.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_settings).getVisibility());
        main.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(main.isFinishing());

        // The unread count the notifications send shows on the third tab, which clears it
        TextView badge = main.findViewById(R.id.tab_3_notifier);
        Notify.notify(main, Notify.MAIN_ADD_UNREAD, KeyValue.create(Notify.UNREAD_NOTIFICATIONS_UPDATED, 3));
        Looping.until(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());
        Screens.click(main, R.id.tab_activities);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(main.getString(R.string.activities), title.getText().toString());
        main.onBackPressed();
        assertEquals(1, pager.getCurrentItem());

        // Saved on resume: one app_open event, the run count, app version and time zone
        String where = "{\"user\":" + Posts.user(me.getObjectId()) + ",\"eventType\":\"app_open\"}";
        Posts.eventually(() -> Posts.find("Event", where).length() == 1);
        Posts.eventually(() -> Posts.get("_User", me.getObjectId()).has("timeZone"));
        JSONObject saved = Posts.get("_User", me.getObjectId());
        assertEquals(186, saved.getInt("appVersion"));
        assertEquals(1, saved.getInt("RunCount"));
    }


    /** The newest update above the app's version 186 that is forced, or prompted and not yet seen. */
    @Test
    public void aNewerForcedUpdateTakesOverTheMainScreen() throws Exception {
        LocalServers.signUp("Per", "Ulv");
        String seen = LocalServers.parse("POST", "/classes/Update", "{\"shouldPromt\":true,\"androidVersion\":187,\"title\":\"Seen\","
                + "\"date\":{\"__type\":\"Date\",\"iso\":\"2030-01-01T00:00:00.000Z\"}}");
        String forced = LocalServers.parse("POST", "/classes/Update", "{\"forceUpdate\":true,\"androidVersion\":187,\"title\":\"Must\"}");
        String older = LocalServers.parse("POST", "/classes/Update", "{\"forceUpdate\":true,\"androidVersion\":186}");
        try {
            ParseUser.getCurrentUser().put("updates", java.util.Collections.singletonList(Posts.json(seen).getString("objectId")));
            Looping.await(ParseUser.getCurrentUser().saveInBackground());
            MainActivity main = (MainActivity) Screens.startApp();
            Screens.next(main, UpdateActivity.class);
            assertTrue(main.isFinishing());
            assertEquals("Must", UpdateActivity.update.getTitle());
        } finally {
            for (String update : new String[]{seen, forced, older}) {
                LocalServers.parse("DELETE", "/classes/Update/" + Posts.json(update).getString("objectId"), null);
            }
        }
    }
}
