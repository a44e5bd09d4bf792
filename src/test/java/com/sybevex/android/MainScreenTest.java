package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.parse.ParseUser;
import com.sybevex.android.extra.KeyValue;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.model.SybevexUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * B1: the main screen: three tabs with their toolbars, back to home, the unread badge, the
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

        // Home first: the logo, no title; the settings' prohibition hides "create group"
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_img).getVisibility());
        assertEquals(View.INVISIBLE, title.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.createGroupButton).getVisibility());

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

}
