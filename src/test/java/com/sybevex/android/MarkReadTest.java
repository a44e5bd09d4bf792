package com.sybevex.android;

import static com.sybevex.android.NotificationsTest.startMain;
import static com.sybevex.android.NotificationsTest.tell;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The notifications tab's badge shows the backend's unread count on start; opening the tab
 * marks everything up to the newest notification read (PATCH readUntil) and the badge follows the
 * count the backend answers; on resume it shows what came since.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkReadTest {

    @Test
    public void openingTheTabMarksAllReadAndTheBadgeFollows() throws Exception {
        ParseUser nora = LocalServers.signUp("Nora", "Berg");
        tell(nora.getObjectId(), "{\"title\":\"The menu of week 12 is out\"}");
        tell(nora.getObjectId(), "{\"title\":\"Ella was checked in\"}");

        ActivityController<MainActivity> main = startMain();
        TextView badge = main.get().findViewById(R.id.tab_3_notifier);
        Looping.until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));

        Screens.click(main.get(), R.id.tab_activities);
        Looping.until(() -> badge.getVisibility() == View.INVISIBLE);
        assertEquals(0, NotificationsTest.unreadOnServer());

        tell(nora.getObjectId(), "{\"title\":\"Ella was checked out\"}");
        main.pause().resume();
        Looping.until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
    }
}
