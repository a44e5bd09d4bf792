/*
 * Drives one like end to end: it seeds a friend's photo in a group shared with a newly signed-up
 * user, starts the app, waits for the single feed row and taps its like button. It then polls the
 * local Parse server for the Activities row the tap stored and checks its sender, its recipient
 * and the photo's likes list. Next it reads the push log for the friend's push and checks the
 * redrawn row. The heart helper reports which drawable the like button shows, and pushTo scans
 * RUN_DIR/push.jsonl.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/**
 * Liking a post in the feed stores the like on Parse and sends the author a silent push; the
 * heart fills and the likes line names the likers.
 */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {

    @Before
    public void setUp() {
        Posts.freshProcess();
    }

    /**
     * Asks Robolectric's shadow which resource id the like button's drawable was built from, so
     * the result compares directly with R.drawable constants.
     */
    static int heart(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.btn_like)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeAPostInTheFeed() throws Exception {
        ParseUser me = LocalServers.signUp("Ulla", "Dahl");
        String friend = Posts.otherUser("Vera", "Falk");
        String group = Posts.group("Sexan", friend, me.getObjectId());
        String photo = Posts.photo(friend, group, "{\"comment\":\"sunny day\"}");

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);
        View row = Posts.row(feed, 0);
        assertEquals(R.drawable.empty_heart, heart(row));
        assertEquals(View.GONE, row.findViewById(R.id.like_text).getVisibility());

        Screens.click(row.findViewById(R.id.btn_like));
        // Matches only like rows on this photo, so other activity types on the same photo don't
        // count.
        String where = "{\"photo\":" + Posts.pointer("Photo", photo) + ",\"type\":\"like\"}";
        Posts.eventually(() -> Posts.find("Activities", where).length() == 1);
        JSONObject like = Posts.find("Activities", where).getJSONObject(0);
        assertEquals(me.getObjectId(), like.getJSONObject("fromUser").getString("objectId"));
        assertEquals(friend, like.getJSONArray("toUsers").getJSONObject(0).getString("objectId"));
        // The photo's likes array must point at that same Activities row.
        assertEquals(like.getString("objectId"),
                Posts.get("Photo", photo).getJSONArray("likes").getJSONObject(0).getString("objectId"));

        // The author's silent push: no alert text, no sound
        Posts.eventually(() -> pushTo(friend) != null);
        // pushTo is called again because the polled lambda's result is not kept.
        JSONObject alert = pushTo(friend).getJSONObject("alert");
        assertFalse(alert.has("alert"));
        assertFalse(alert.has("sound"));

        View liked = Posts.row(feed, 0);
        assertEquals(R.drawable.full_heart, heart(liked));
        assertEquals("You like this post", Posts.text(liked, R.id.like_text));
        assertTrue(liked.findViewById(R.id.like_text).getVisibility() == View.VISIBLE);
    }

    /** The last push recorded for the user, or null. */
    static JSONObject pushTo(String userId) throws Exception {
        java.io.File file = new java.io.File(LocalServers.runDir(), "push.jsonl");
        JSONObject found = null;
        if (!file.exists()) return null;
        for (String line : Files.readAllLines(file.toPath())) {
            JSONObject push = new JSONObject(line);
            JSONArray users = push.optJSONArray("users");
            // Keeps only pushes addressed to exactly this one user, and a later line overwrites an
            // earlier one. For lines to [v], [v, u] and [v], the third is returned.
            if (users != null && users.length() == 1 && userId.equals(users.getString(0))) found = push;
        }
        return found;
    }
}
