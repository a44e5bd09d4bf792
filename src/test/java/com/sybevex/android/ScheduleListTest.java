/*
 * Checks the schedule list that opens from the first row of a child's overview. Through the API it
 * posts two base schedules, one open-ended, and two deviations, one by date range and one by ISO
 * week number. It then checks the first eight texts of the list: each section's header, its
 * entries with the latest first, and its add row.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;

import com.parse.ParseUser;
import com.sybevex.android.ui.schedule.childschedule.ScheduleChildScheduleActivity;
import com.sybevex.android.ui.schedule.schedulelist.ScheduleListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.IsoFields;

import java.util.List;

/** The overview's edit row lists the child's deviations and base schedules, latest first. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListTest {

    @Test
    public void listsTheDeviationsAndBaseSchedules() throws Exception {
        LocalDate monday = LocalDate.now().plusWeeks(1).with(DayOfWeek.MONDAY);
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        String token = user.getSessionToken();
        ScheduleSteps.baseSchedule(user, "ella", monday);
        // A second base schedule four weeks on with no end date, so the first one is listed as
        // ending the day before it starts.
        ScheduleSteps.schedule(token, "ella", "base", "\"startDate\":\"" + monday.plusWeeks(4) + "\",\"allowChanges\":true,\"weekdays\":" + ScheduleSteps.WEEKDAYS);
        String absentMonday = "\"weekdays\":[{\"weekday\":\"1\",\"childPresence\":{\"type\":\"absent\"}}]";
        // A Monday-to-Friday deviation in the week after monday, with Monday absent.
        ScheduleSteps.schedule(token, "ella", "deviation", "\"startDate\":\"" + monday.plusWeeks(1) + "\",\"endDate\":\"" + monday.plusWeeks(1).plusDays(4) + "\"," + absentMonday);
        // The ISO week-of-year number two weeks on; this deviation is given by week and is listed
        // as "Week N".
        int week = monday.plusWeeks(2).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        ScheduleSteps.schedule(token, "ella", "deviation", "\"weeks\":[" + week + "]," + absentMonday);

        ScheduleChildScheduleActivity overview = ScheduleSteps.pick(ScheduleSteps.openPicker(), "Ella Berg");
        // Child 0 of the overview's list is the edit row that opens the list.
        Screens.click(ScheduleSteps.laidOut(overview, R.id.recyclerView).getChildAt(0));
        ScheduleListActivity list = Screens.next(overview, ScheduleListActivity.class);

        // LLL is the short stand-alone month name, so a date shows like "3 Mar 2025".
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("d LLL yyy");
        // The week deviation lies after the range deviation, so it comes first. The open-ended
        // base shows "Until further notice", and the earlier base ends at monday plus four weeks
        // minus one day.
        assertEquals(List.of("Deviations", "Week " + week,
                shown.format(monday.plusWeeks(1)) + " - " + shown.format(monday.plusWeeks(1).plusDays(4)), "Add deviation",
                "Base schedules", shown.format(monday.plusWeeks(4)) + " - Until further notice",
                shown.format(monday) + " - " + shown.format(monday.plusWeeks(4).minusDays(1)), "Add base schedule"),
                ScheduleSteps.texts(ScheduleSteps.laidOut(list, R.id.recyclerView)).subList(0, 8));
    }
}
