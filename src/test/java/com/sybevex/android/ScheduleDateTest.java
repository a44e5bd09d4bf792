package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.parse.ParseUser;
import com.sybevex.android.ui.schedule.childschedule.ScheduleChildScheduleActivity;
import com.sybevex.android.ui.schedule.date.ScheduleDateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import java.util.List;

/**
 * A date of the overview gets other times (picked within the open hours) or is reported
 * absent; the stand-in keeps it and the overview shows it; the stand-in's refusal shows its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDateTest {
    /**
     * with(MONDAY) moves within the ISO week, so the result is always 1 to 7 days ahead: on a
     * Sunday it is tomorrow, and on a Monday it is a week later.
     */
    private static final LocalDate MONDAY = LocalDate.now().plusWeeks(1).with(DayOfWeek.MONDAY);

    @Test
    public void changesTheTimesOfADateAndReportsAnotherAbsent() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        ScheduleChildScheduleActivity overview = ScheduleSteps.pick(ScheduleSteps.openPicker(), "Ella Berg");

        ScheduleDateActivity date = ScheduleSteps.openDate(overview, MONDAY);
        // Row 1 is the start time; hour 9 and quarter 2 give 09:30.
        ScheduleSteps.pickTime(date, 1, 9, 2);
        assertEquals(List.of("Start time", "09:30"), ScheduleSteps.texts(ScheduleSteps.laidOut(date, R.id.recyclerView).getChildAt(1)));
        Screens.click(date, R.id.saveButton);
        Screens.returnResult(date, overview);
        // The overview row is found by its two-digit day of month, and texts 1 to 3 are start,
        // dash and end; 15:00 comes from the base schedule.
        assertEquals(List.of("09:30", "-", "15:00"), ScheduleSteps.texts(ScheduleSteps.rowWithText(overview, R.id.recyclerView, String.format("%02d", MONDAY.getDayOfMonth()))).subList(1, 4));

        LocalDate thursday = MONDAY.plusDays(3);
        date = ScheduleSteps.openDate(overview, thursday);
        // Row 0 of the date screen holds the absence switch.
        Screens.click(ScheduleSteps.laidOut(date, R.id.recyclerView).getChildAt(0).findViewById(R.id.absenceSwitch));
        Screens.click(date, R.id.saveButton);
        Screens.returnResult(date, overview);
        assertEquals("Absent", ScheduleSteps.texts(ScheduleSteps.rowWithText(overview, R.id.recyclerView, String.format("%02d", thursday.getDayOfMonth()))).get(1));

        // Reads back what the server stored, as this user, and passes the body as the assertion
        // message so that a failure shows it; LocalDate prints as yyyy-MM-dd, as in the JSON.
        String stored = LocalServers.api(user.getSessionToken(), "GET", "/api/schedule/v1/children/ella/dates", null);
        assertTrue(stored, stored.contains("\"date\":\"" + MONDAY + "\",\"childPresence\":{\"type\":\"scheduled\",\"startTime\":\"09:30\",\"endTime\":\"15:00\"}"));
        assertTrue(stored, stored.contains("\"date\":\"" + thursday + "\",\"childPresence\":{\"type\":\"absent\"}"));
    }

    @Test
    public void refusesTimesOutsideTheOpenHoursOrInTheWrongOrder() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        ScheduleDateActivity date = ScheduleSteps.openDate(ScheduleSteps.pick(ScheduleSteps.openPicker(), "Ella Berg"), MONDAY.plusDays(4));

        // A refused time leaves the picker open, so isFinishing stays false and no result is
        // handed back.
        assertFalse(ScheduleSteps.pickTime(date, 2, 17, 0).isFinishing());
        assertEquals("The time must be within school hours.", ScheduleSteps.toast());
        // An end time of 07:00 comes before the base start of 08:00; the picker accepts it, and
        // only the save rejects the order.
        ScheduleSteps.pickTime(date, 2, 7, 0);
        Screens.click(date, R.id.saveButton);
        assertEquals("The start time must be before the end time.", ScheduleSteps.toast());
        assertFalse(date.isFinishing());
    }

    @Test
    public void showsTheStandInsReasonWhenTheSchoolClosedMeanwhile() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        // The Tuesday of the week after MONDAY.
        LocalDate tuesday = MONDAY.plusWeeks(1).plusDays(1);
        ScheduleDateActivity date = ScheduleSteps.openDate(ScheduleSteps.pick(ScheduleSteps.openPicker(), "Ella Berg"), tuesday);
        LocalServers.stub("PUT", "/stub/schedule/v1/schools/birch/closed-days/" + tuesday, "{\"message\":\"Closed for repairs\"}");
        try {
            Screens.click(((Switch) ScheduleSteps.laidOut(date, R.id.recyclerView).getChildAt(0).findViewById(R.id.absenceSwitch)));
            Screens.click(date, R.id.saveButton);
            // The save's answer comes back later, so the test waits for a toast before reading it.
            Looping.until(() -> ScheduleSteps.toast() != null);
            assertEquals("The school is closed on this date: Closed for repairs", ScheduleSteps.toast());
            assertFalse(date.isFinishing());
        } finally {
            LocalServers.stub("PUT", "/stub/schedule/v1/schools/birch/closed-days/" + tuesday, "{\"message\":null}");
        }
    }
}
