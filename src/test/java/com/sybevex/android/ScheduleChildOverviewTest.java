/*
 * Robolectric tests of a child's schedule overview, reached through the child picker or by tapping
 * a schedule push. The first test stubs a closed day and checks the rows of the first week, the
 * closed day's info dialog and paging on scroll. It restores the stub in a finally block. The
 * second test opens the overview from the push another guardian's change sends. The third checks
 * that a schedule bounded to one week loads no further page.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.schedule.childschedule.ScheduleChildScheduleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.WeekFields;

import java.util.List;
import java.util.Locale;

/**
 * The child's overview shows its dates by month and week, with times, absent and closed days
 * (a closed day's info shows the school's message), loads the next pages as it is scrolled, and
 * opens from a schedule notification too.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleChildOverviewTest {
    /**
     * This is the Monday after the current ISO week, always 1 to 7 days ahead. From a Sunday it is
     * 1 day ahead; from a Monday, 7.
     */
    private static final LocalDate MONDAY = LocalDate.now().plusWeeks(1).with(DayOfWeek.MONDAY);

    @Test
    public void showsTheDatesByWeekAndScrollsOnThroughTheNextPages() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        // The Tuesday after MONDAY is stubbed as closed with a message. The finally block puts a
        // null message back even if an assertion fails.
        LocalServers.stub("PUT", "/stub/schedule/v1/schools/birch/closed-days/" + MONDAY.plusDays(1), "{\"message\":\"Staff training day\"}");
        try {
            showsTheDatesOfAWeekWithAClosedDay();
        } finally {
            LocalServers.stub("PUT", "/stub/schedule/v1/schools/birch/closed-days/" + MONDAY.plusDays(1), "{\"message\":null}");
        }
    }

    private void showsTheDatesOfAWeekWithAClosedDay() throws Exception {
        ScheduleChildScheduleActivity overview = ScheduleSteps.pick(ScheduleSteps.openPicker(), "Ella Berg");
        RecyclerView list = overview.findViewById(R.id.recyclerView);
        // Row 1 is a header with the month name and week number, both in the default locale. Row 2
        // is MONDAY with a two-digit day and the base times from 08:00 to 15:00.
        assertEquals(List.of(MONDAY.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()),
                "Week " + MONDAY.get(WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear())), ScheduleSteps.texts(list.getChildAt(1)));
        assertEquals(List.of(String.format("%02d", MONDAY.getDayOfMonth()), "08:00", "-", "15:00", "Edit"), ScheduleSteps.texts(list.getChildAt(2)));
        // subList(1, 3) skips each row's first text and compares the status and button. The closed
        // Tuesday offers Info, and the next day shows absent with Edit.
        assertEquals(List.of("Closed", "Info"), ScheduleSteps.texts(list.getChildAt(3)).subList(1, 3));
        assertEquals(List.of("Absent", "Edit"), ScheduleSteps.texts(list.getChildAt(4)).subList(1, 3));

        Screens.click(list.getChildAt(3).findViewById(R.id.infoButton));
        assertEquals("Staff training day", ScheduleSteps.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Each scroll to the last row must bring in another page. The thresholds, more than 10 and
        // then more than 22 rows beyond the first page, require two further pages.
        int firstPage = list.getAdapter().getItemCount();
        list.scrollToPosition(firstPage - 1);
        Looping.until(() -> list.getAdapter().getItemCount() > firstPage + 10);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Looping.until(() -> list.getAdapter().getItemCount() > firstPage + 22);
    }

    @Test
    public void opensFromTheNotificationOfAnotherGuardiansChange() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "noah");
        // Index 1 of otherUser's result is passed where the last test passes a session token, so
        // the schedule is set as the other guardian.
        ScheduleSteps.schedule(ScheduleSteps.otherUser("Bo Berg", "noah", null)[1], "noah", "base", "\"startDate\":\"" + MONDAY + "\",\"weekdays\":" + ScheduleSteps.WEEKDAYS);
        org.json.JSONObject push = ScheduleSteps.lastPush();
        // The recorded push must include the first guardian among its users.
        assertTrue(push.getJSONArray("users").toString().contains(user.getObjectId()));

        Screens.startApp();
        ScheduleChildScheduleActivity overview = (ScheduleChildScheduleActivity) ScheduleSteps.tapPush(push);
        assertEquals("Noah Berg", ((TextView) overview.findViewById(R.id.toolbar_details).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theLastPageHasNoNextLinkAndAddsNoLoadingRow() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "liam");
        // The end date four days after MONDAY bounds the schedule to one working week.
        ScheduleSteps.schedule(user.getSessionToken(), "liam", "base",
                "\"startDate\":\"" + MONDAY + "\",\"endDate\":\"" + MONDAY.plusDays(4) + "\",\"weekdays\":" + ScheduleSteps.WEEKDAYS);

        ScheduleChildScheduleActivity overview = ScheduleSteps.pick(ScheduleSteps.openPicker(), "Liam Sund");
        RecyclerView list = overview.findViewById(R.id.recyclerView);
        int items = list.getAdapter().getItemCount();
        // After the whole first page is reached, scrolling to the end must leave the count
        // unchanged, meaning no loading row and no new page.
        assertTrue(items >= 7);
        list.scrollToPosition(items - 1);
        Looping.until(() -> true);
        assertEquals(items, list.getAdapter().getItemCount());
    }
}
