/*
 * Robolectric test of the schedule child picker. It checks the order of the children listed and
 * the data the picker passes in the intent that opens a child's overview.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseUser;
import com.sybevex.android.network.jsonapi.models.schedule.SchoolRegularOpenHours;
import com.sybevex.android.ui.schedule.childpicker.ScheduleChildPickerActivity;
import com.sybevex.android.ui.schedule.childschedule.ScheduleChildScheduleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The groups tab's schedule row lists the user's children; picking one opens its overview. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleChildPickerTest {

    @Test
    public void picksAChildAndLoadsItsScheduleOpenHoursAndDates() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "noah", "ella");
        ScheduleSteps.baseSchedule(user, "ella", ScheduleSteps.nextSchoolDay());

        ScheduleChildPickerActivity picker = ScheduleSteps.openPicker();
        List<String> shown = ScheduleSteps.texts(ScheduleSteps.laidOut(picker, R.id.recyclerView));
        // Index above 0 means something precedes the first child. The list is passed as the
        // failure message.
        assertTrue(shown.toString(), shown.indexOf("Ella Berg") > 0 && shown.indexOf("Noah Berg") > shown.indexOf("Ella Berg"));

        ScheduleChildScheduleActivity overview = ScheduleSteps.pick(picker, "Ella Berg");
        // The overview receives its first data through intent extras: five weekday open hours, the
        // one base schedule, a first page of ten dates, and a next-page URL, since the schedule
        // has no end date.
        SchoolRegularOpenHours hours = (SchoolRegularOpenHours) overview.getIntent().getSerializableExtra("OPEN_HOURS");
        assertEquals(5, hours.getWeekdays().size());
        assertEquals(1, ((List<?>) overview.getIntent().getSerializableExtra("BASE_SCHEDULES")).size());
        assertEquals(10, ((List<?>) overview.getIntent().getSerializableExtra("DATES")).size());
        assertNotNull(overview.getIntent().getStringExtra("DATES_NEXT_URL"));
    }
}
