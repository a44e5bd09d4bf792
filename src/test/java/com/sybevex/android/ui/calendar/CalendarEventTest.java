/*
 * Sets up a staff user at the school birch, deletes their upcoming events and posts one three days
 * ahead. A guardian of ella then opens that event from the calendar dashboard, and the test checks
 * each field the event screen shows. A second event is posted into birch-ladybirds, which produces
 * a push to the guardian. The push's view and link are handed to the running MainActivity as a new
 * intent, between pause and resume, and the test checks the event screen that opens. The edit
 * button is hidden for the school calendar and shown for the class calendar.
 */
package com.sybevex.android.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.calendar.event.view.CalendarEventActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDate;

import java.util.Arrays;

/**
 * A guardian opens an event from the calendar dashboard and from the notification of a new
 * event; the edit button shows only when every calendar of the event is writable to them.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventTest {

    @Test
    public void opensAnEventFromTheDashboardAndFromANotification() throws Exception {
        // otherUser answers {objectId, sessionToken}. staff[0] goes to the stub, and staff[1]
        // signs the backend calls made as that user.
        String[] staff = CalendarRuns.otherUser("Karin Lund");
        CalendarRuns.staffAt(staff[0], "birch");
        // Deleting the staff user's earlier events means the dashboard row titled Parents evening
        // is this test's event.
        CalendarRuns.clearEvents(staff[1]);
        LocalDate day = LocalDate.now().plusDays(3);
        // The date is sent as ISO text, yyyy-MM-dd, through LocalDate.toString.
        CalendarRuns.postEvent(staff[1], "Parents evening", "In the hall at six", day.toString(), "birch");
        ParseUser parent = LocalServers.signUp("Ella", "Berg");
        CalendarRuns.guardianOf(parent.getObjectId(), "ella");

        Activity main = Screens.startApp();
        Activity calendar = CalendarRuns.openRow(main, 2);
        CalendarRuns.tapRow(calendar.findViewById(R.id.recyclerView), "Parents evening");
        CalendarEventActivity event = Screens.next(calendar, CalendarEventActivity.class);
        View rows = event.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Parents evening"), CalendarRuns.column(rows, R.id.titleTextView));
        assertEquals(Arrays.asList("In the hall at six"), CalendarRuns.column(rows, R.id.descriptionTextView));
        assertEquals(Arrays.asList("Birch School"), CalendarRuns.column(rows, R.id.calendarValueTextView));
        String date = CalendarRuns.column(rows, R.id.dateValueTextView).get(0);
        // Only the start (day of month and a space) and the end (a space and the year) are
        // checked, so the month's wording is free.
        assertTrue(date, date.startsWith(day.getDayOfMonth() + " ") && date.endsWith(" " + day.getYear()));
        String info = CalendarRuns.column(rows, R.id.calendarEventInfoTextView).get(0);
        // Only the author's name is fixed; the text after the comma isn't checked.
        assertTrue(info, info.startsWith("Updated by Karin Lund, "));
        assertEquals(View.GONE, event.findViewById(R.id.editEventButton).getVisibility()); // the school's calendar is read-only to a guardian

        CalendarRuns.postEvent(staff[1], "Forest trip", "Bring boots", day.toString(), "birch-ladybirds");
        // lastPush keeps the last line in push.jsonl whose users list holds the guardian's id, so
        // it is the push for the event just posted.
        JSONObject push = CalendarRuns.lastPush(parent.getObjectId());
        assertEquals("Forest trip", push.getString("title"));
        // The user taps the push: the system hands its view and link to the app's main screen.
        Intent tap = new Intent(main, MainActivity.class).putExtra("view", push.getString("view")).putExtra("link", push.getString("link"));
        // The lifecycle calls run on the main thread: the activity is paused, given the new
        // intent, then resumed.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, tap);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        });
        // MainActivity opens the event screen from the intent's view and link extras.
        CalendarEventActivity pushed = Screens.next(main, CalendarEventActivity.class);
        rows = pushed.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Forest trip"), CalendarRuns.column(rows, R.id.titleTextView));
        assertEquals(Arrays.asList("Ladybirds"), CalendarRuns.column(rows, R.id.calendarValueTextView));
        // The class calendar is writable to the guardian, so the edit button shows here.
        assertEquals(View.VISIBLE, pushed.findViewById(R.id.editEventButton).getVisibility());
    }
}
