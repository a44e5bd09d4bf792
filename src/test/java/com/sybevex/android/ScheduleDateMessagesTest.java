/*
 * Robolectric tests of a schedule date's screen. The first lets a staff member post two messages
 * on a guardian's child and checks that the date screen's last two rows show them in posting
 * order, with author and time. The second makes the signed-up user staff of the school, has a
 * guardian post a message, and opens the date screen by tapping the push that message caused.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.schedule.date.ScheduleDateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import java.util.List;

/**
 * A date's screen lists the messages about the child on that date, oldest first, with their
 * author and time; the staff open the date from the notification of a guardian's message.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDateMessagesTest {
    /**
     * This is the Monday after the current ISO week, 1 to 7 days ahead, so every message targets a
     * future date.
     */
    private static final LocalDate MONDAY = LocalDate.now().plusWeeks(1).with(DayOfWeek.MONDAY);

    @Test
    public void showsTheDatesMessagesOldestFirst() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        String staff = ScheduleSteps.otherUser("Siv Lund", null, "birch")[1];
        // The two messages are posted in this order, which is the order the screen must show them.
        ScheduleSteps.message(staff, "ella", MONDAY, "Ella had a good day");
        ScheduleSteps.message(staff, "ella", MONDAY, "Bring rain clothes tomorrow");

        ScheduleDateActivity date = ScheduleSteps.openDate(ScheduleSteps.pick(ScheduleSteps.openPicker(), "Ella Berg"), MONDAY);
        RecyclerView rows = ScheduleSteps.laidOut(date, R.id.recyclerView);
        // Row 3 must be the Messages section header.
        assertEquals(List.of("Messages"), ScheduleSteps.texts(rows.getChildAt(3)));
        // The messages fill the last two rows, older first. The time text must match two-digit
        // hours and minutes, a bar, then a two-digit day and a word.
        List<String> first = ScheduleSteps.texts(rows.getChildAt(rows.getChildCount() - 2));
        assertEquals(List.of("Ella had a good day", "Siv Lund"), first.subList(0, 2));
        assertTrue(first.get(2), first.get(2).matches("\\d\\d:\\d\\d \\| \\d\\d \\w+"));
        assertEquals(List.of("Bring rain clothes tomorrow", "Siv Lund"), ScheduleSteps.texts(rows.getChildAt(rows.getChildCount() - 1)).subList(0, 2));
    }

    @Test
    public void theStaffOpenTheDateFromTheNotificationOfAGuardiansMessage() throws Exception {
        // The child's schedule data is deleted on the stub server so this test starts without
        // schedules left by other tests.
        LocalServers.stub("DELETE", "/stub/schedule/v1/children/ella", null);
        ParseUser staff = LocalServers.signUp("Siv", "Lund");
        // This stub places the signed-up user on the birch school's staff, which makes them a
        // recipient of the guardian's message push.
        LocalServers.stub("PUT", "/stub/schools/v1/staff/" + staff.getObjectId(), "{\"school\":\"birch\"}");
        String guardian = ScheduleSteps.otherUser("Bo Berg", "ella", null)[1];
        ScheduleSteps.schedule(guardian, "ella", "base", "\"startDate\":\"" + MONDAY + "\",\"weekdays\":" + ScheduleSteps.WEEKDAYS);
        ScheduleSteps.message(guardian, "ella", MONDAY, "Ella has a cold");
        JSONObject push = ScheduleSteps.lastPush();
        assertTrue(push.getJSONArray("users").toString().contains(staff.getObjectId()));
        // The push targets the date view, so tapping it must open ScheduleDateActivity.
        assertEquals("Schedule.ChildDate", push.getJSONObject("alert").getString("view"));

        Screens.startApp();
        ScheduleDateActivity date = (ScheduleDateActivity) ScheduleSteps.tapPush(push);
        RecyclerView rows = ScheduleSteps.laidOut(date, R.id.recyclerView);
        // The tapped date screen's last row is the guardian's message with the guardian as its
        // author.
        assertEquals(List.of("Ella has a cold", "Bo Berg"), ScheduleSteps.texts(rows.getChildAt(rows.getChildCount() - 1)).subList(0, 2));
    }
}
