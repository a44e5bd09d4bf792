/*
 * Robolectric test that reports the feed's only post twice, once for its content and once for its
 * author. It then queries the backend's Flags class for rows from the reporting user. report walks
 * from the post's More button through the report screen and the inner message screen. It hands the
 * inner screen's result back so that the report screen finishes.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.report.ReportActivity;
import com.sybevex.android.ui.report.ReportInnerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reporting a post's content or its author from the feed's "More" stores a Flags row.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() {
        Posts.freshProcess();
    }

    /** More, Report, then the content or user button, a message and send. */
    static void report(MainActivity main, RecyclerView feed, int button, String message) throws Exception {
        // Row 0 is always the target, so callers must keep the post to report first in the feed.
        Screens.click(Posts.row(feed, 0).findViewById(R.id.btn_more));
        Posts.choose(main.getString(R.string.dialog_report));
        ReportActivity report = Screens.next(main, ReportActivity.class);
        Screens.click(report, button);
        ReportInnerActivity inner = Screens.next(report, ReportInnerActivity.class);
        ((EditText) inner.findViewById(R.id.report_edit)).setText(message);
        Screens.click(inner, R.id.core_report_send_button);
        Looping.until(inner::isFinishing);
        // The report screen is expected to finish only once the inner screen's result has been
        // handed back to it.
        Screens.returnResult(inner, report);
        assertTrue(report.isFinishing());
    }

    @Test
    public void reportAPostAndItsAuthor() throws Exception {
        ParseUser me = LocalServers.signUp("Jon", "Kvist");
        String author = Posts.otherUser("Kim", "Lund");
        String group = Posts.group("Föräldrar", author, me.getObjectId());
        String photo = Posts.photo(author, group, "{\"comment\":\"buy my car\"}");

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        // Waiting for exactly one loaded post makes row 0 the author's photo.
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);
        report(main, feed, R.id.core_report_content_button, "Advertising");
        report(main, feed, R.id.core_report_user_button, "Spams every group");

        // Flags are looked up by a pointer to the reporting user, so only this test's two reports
        // count.
        JSONArray flags = Posts.find("Flags", "{\"fromUser\":" + Posts.user(me.getObjectId()) + "}");
        assertEquals(2, flags.length());
        for (int i = 0; i < 2; i++) {
            JSONObject flag = flags.getJSONObject(i);
            assertEquals(author, flag.getJSONObject("toUser").getString("objectId"));
            assertEquals(photo, flag.getJSONObject("photo").getString("objectId"));
            // The message is chosen by type: "content" expects the content report's message, and
            // any other type expects the user report's message.
            assertEquals(flag.getString("type").equals("content") ? "Advertising" : "Spams every group", flag.getString("message"));
        }
    }
}
