/*
 * Seeds one staff member at the birch school with three upcoming events in three calendars, signs
 * up a guardian of the child ella, and opens the calendar screen from row 2. The guardian's list
 * holds only the birch and Ladybirds events, sorted by date under a single header. A fourth event
 * posted after the screen opens shows up only after the pull.
 */
package com.sybevex.android.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.calendar.dashboard.CalendarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDate;

import java.util.Arrays;

/**
 * A guardian opens the calendar from the groups tab and sees the upcoming events of their
 * calendars by date; pulling to refresh shows what was added since.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarDashboardTest {

    @Test
    public void showsUpcomingEventsByDateAndRefreshes() throws Exception {
        String[] staff = CalendarRuns.otherUser("Karin Lund");
        CalendarRuns.staffAt(staff[0], "birch");
        // Clearing first keeps events from earlier tests out of the lists checked below.
        CalendarRuns.clearEvents(staff[1]);
        LocalDate today = LocalDate.now();
        CalendarRuns.postEvent(staff[1], "Parents evening", "", today.plusDays(3).toString(), "birch");
        CalendarRuns.postEvent(staff[1], "Forest trip", "", today.plusDays(1).toString(), "birch-ladybirds");
        // This event is in the Bumblebees calendar, which the guardian does not get, so it is
        // missing from the list below.
        CalendarRuns.postEvent(staff[1], "Bumblebees picnic", "", today.plusDays(2).toString(), "birch-bumblebees");
        ParseUser parent = LocalServers.signUp("Ella", "Berg");
        CalendarRuns.guardianOf(parent.getObjectId(), "ella");

        CalendarActivity calendar = (CalendarActivity) CalendarRuns.openRow(Screens.startApp(), 2);
        View list = calendar.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Upcoming events"), CalendarRuns.column(list, R.id.calendarRVHeaderTextView));
        // Events are sorted by date: Forest trip is 1 day away and Parents evening 3.
        assertEquals(Arrays.asList("Forest trip", "Parents evening"), CalendarRuns.column(list, R.id.eventTitleTextView));
        assertEquals(Arrays.asList("Ladybirds", "Birch School"), CalendarRuns.column(list, R.id.calendarNameTextView));

        CalendarRuns.postEvent(staff[1], "Swimming", "", today.plusDays(2).toString(), "birch-ladybirds");
        SwipeRefreshLayout pull = calendar.findViewById(R.id.swipeRefreshLayout);
        CalendarRuns.pullDown(pull);
        // Swimming, 2 days away, lands between the two; the loop waits because the reload finishes
        // asynchronously.
        Looping.until(() -> CalendarRuns.column(list, R.id.eventTitleTextView).equals(Arrays.asList("Forest trip", "Swimming", "Parents evening")));
        assertFalse(pull.isRefreshing());
    }
}
