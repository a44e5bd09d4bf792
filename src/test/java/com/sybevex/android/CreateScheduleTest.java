/*
 * Tests the schedule create screen in Robolectric for a guardian, with state seeded through
 * ScheduleSteps and checked on screen and through the schedule API via LocalServers.api. A
 * schedule is opened from the child's overview or from the list screen, edited with setWeekday,
 * pickDate and the weeks field, and saved with the toolbar's done button or ScheduleSteps.done.
 * Conflicts and changes to a schedule already in effect are answered in dialogs whose exact text
 * is asserted. When the create screen finishes, Screens.returnResult hands its result back before
 * the list is laid out and its texts are compared by position.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.schedule.childschedule.ScheduleChildScheduleActivity;
import com.sybevex.android.ui.schedule.create.CreateScheduleActivity;
import com.sybevex.android.ui.schedule.schedulelist.ScheduleListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.IsoFields;

import java.util.List;

/**
 * A base schedule or deviation is made, changed or deleted on the create screen with its
 * date, weekday, message and time pickers; the stand-in's collisions are fixed after the user
 * agrees; the overview's dates follow the schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateScheduleTest {
    /**
     * Next week's Monday: one week ahead, then the Monday of that ISO week, so it is always one to
     * seven days after today.
     */
    private static final LocalDate MONDAY = LocalDate.now().plusWeeks(1).with(DayOfWeek.MONDAY);
    /**
     * The day is unpadded, LLL is the standalone short month name, and yyy prints the year with at
     * least three digits, so a four-digit year prints in full.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("d LLL yyy");

    @Test
    public void createsTheFirstBaseScheduleFromTheOverviewsOffer() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "maja");
        ScheduleChildScheduleActivity overview = ScheduleSteps.pick(ScheduleSteps.openPicker(), "Maja Holm");
        // With no schedule yet the overview shows its empty layout.
        assertEquals(View.VISIBLE, overview.findViewById(R.id.constraint_layout_empty).getVisibility());

        // The create button asks first, and only the positive answer opens the create screen.
        Screens.click(overview, R.id.createScheduleButton);
        ScheduleSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        CreateScheduleActivity create = Screens.next(overview, CreateScheduleActivity.class);
        // Row 3 gets 8 to 15, shown as 08:00 - 15:00; the dialog then offers to copy those times
        // to the other weekdays.
        ScheduleSteps.setWeekday(create, 3, 8, 15, null);
        assertEquals("Use the same times for the other days?", ScheduleSteps.dialogMessage());
        ScheduleSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Row 7 reads Friday with the copied times, so the copy reached the last weekday row.
        assertEquals(List.of("Friday", "08:00", "-", "15:00"), ScheduleSteps.texts(ScheduleSteps.laidOut(create, R.id.scheduleCreateRecyclerView).getChildAt(7)));
        ScheduleSteps.done(create, overview);

        assertEquals(View.VISIBLE, overview.findViewById(R.id.constraint_layout_details).getVisibility());
        RecyclerView dates = ScheduleSteps.laidOut(overview, R.id.recyclerView);
        // Every overview row offering Edit has the copied times in its second to fourth texts.
        for (int i = 0; i < dates.getChildCount(); i++) {
            List<String> row = ScheduleSteps.texts(dates.getChildAt(i));
            assertTrue(row.toString(), !row.contains("Edit") || row.subList(1, 4).equals(List.of("08:00", "-", "15:00")));
        }
        String stored = LocalServers.api(user.getSessionToken(), "GET", "/api/schedule/v1/children/maja/schedules", null);
        // The schedule made from the overview starts today and has no end date.
        assertTrue(stored, stored.contains("\"startDate\":\"" + LocalDate.now() + "\",\"endDate\":null"));
    }

    @Test
    public void addsADeviationForChosenDatesWithAMessage() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        ScheduleListActivity list = ScheduleSteps.openList("Ella Berg");
        CreateScheduleActivity create = ScheduleSteps.openCreate(list, "Add deviation");
        // From the Monday two weeks ahead to the Friday four days later.
        LocalDate from = MONDAY.plusWeeks(1), to = from.plusDays(4);
        ScheduleSteps.pickDate(create, 0, from);
        ScheduleSteps.pickDate(create, 1, to);
        // Hours of -1 store the day as absent with the message, as the schedules check below
        // shows.
        ScheduleSteps.setWeekday(create, 5, -1, -1, "Ella is with her grandmother");
        ScheduleSteps.done(create, list);
        assertEquals(List.of("Deviations", SHOWN.format(from) + " - " + SHOWN.format(to), "Add deviation"),
                ScheduleSteps.texts(ScheduleSteps.laidOut(list, R.id.recyclerView)).subList(0, 3));

        // The day after from, a Tuesday inside the range, is stored as absent.
        String stored = LocalServers.api(user.getSessionToken(), "GET", "/api/schedule/v1/children/ella/dates/" + from.plusDays(1), null);
        assertTrue(stored, stored.contains("\"childPresence\":{\"type\":\"absent\"}"));
        stored = LocalServers.api(user.getSessionToken(), "GET", "/api/schedule/v1/children/ella/schedules", null);
        assertTrue(stored, stored.contains("\"weekdays\":[{\"weekday\":2,\"childPresence\":{\"type\":\"absent\"},\"message\":\"Ella is with her grandmother\"}]"));
    }

    @Test
    public void anOverlappingBaseScheduleEndsTheEarlierOneOnlyIfThatStartedBefore() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        ScheduleListActivity list = ScheduleSteps.openList("Ella Berg");
        CreateScheduleActivity create = ScheduleSteps.openCreate(list, "Add base schedule");
        ScheduleSteps.setWeekday(create, 3, 8, 14, null);
        ScheduleSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // Saving with the start date the screen already has is refused with a toast, while the
        // existing schedule is kept.
        Screens.click(create.findViewById(R.id.toolbar).findViewById(R.id.doneTextView));
        Looping.until(() -> "This schedule overlaps another one and cannot be saved.".equals(ScheduleSteps.toast()));
        // With the start moved two weeks past MONDAY, the new schedule begins after the existing
        // one, and saving now asks to shorten that one.
        ScheduleSteps.pickDate(create, 0, MONDAY.plusWeeks(2));
        Screens.click(create.findViewById(R.id.toolbar).findViewById(R.id.doneTextView));
        Screens.alert();
        assertEquals("This schedule overlaps another one. Change the other schedule to fit?", ScheduleSteps.dialogMessage());
        ScheduleSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Looping.until(create::isFinishing);
        Screens.returnResult(create, list);
        // The new schedule runs until further notice, and the earlier one now ends the day before
        // it starts: MONDAY plus two weeks minus one day, a Sunday.
        assertEquals(List.of("Base schedules", SHOWN.format(MONDAY.plusWeeks(2)) + " - Until further notice",
                SHOWN.format(MONDAY) + " - " + SHOWN.format(MONDAY.plusWeeks(2).minusDays(1)), "Add base schedule"),
                ScheduleSteps.texts(ScheduleSteps.laidOut(list, R.id.recyclerView)).subList(2, 6));
    }

    @Test
    public void aChangeOfAScheduleInEffectAppliesFromTomorrowOnceAgreed() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        LocalDate today = LocalDate.now();
        ScheduleSteps.baseSchedule(user, "ella", today);
        ScheduleListActivity list = ScheduleSteps.openList("Ella Berg");
        CreateScheduleActivity create = ScheduleSteps.openCreate(list, SHOWN.format(today) + " - Until further notice");
        ScheduleSteps.setWeekday(create, 3, 9, 15, null);
        Screens.click(create.findViewById(R.id.toolbar).findViewById(R.id.doneTextView));
        Screens.alert();
        // A schedule that started today is changed only from tomorrow; today keeps the old times.
        assertEquals("This schedule is in effect since " + today + ". Your changes will apply from " + today.plusDays(1)
                + "; the days before stay as they were.", ScheduleSteps.dialogMessage());
        ScheduleSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Looping.until(create::isFinishing);
        Screens.returnResult(create, list);
        // The list then shows the changed schedule from tomorrow and the old one ending today.
        assertEquals(List.of(SHOWN.format(today.plusDays(1)) + " - Until further notice", SHOWN.format(today) + " - " + SHOWN.format(today)),
                ScheduleSteps.texts(ScheduleSteps.laidOut(list, R.id.recyclerView)).subList(3, 5));
    }

    @Test
    public void changesTheWeeksOfADeviationAndDeletesIt() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        // ISO week numbers of the weeks two and three ahead; being week-based, a week that starts
        // in late December can count as week 1 of the next year.
        int week = MONDAY.plusWeeks(2).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        int next = MONDAY.plusWeeks(3).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        // The deviation is posted straight to the API with one week and an absent weekday, so the
        // list shows it as "Week" plus that number.
        ScheduleSteps.schedule(user.getSessionToken(), "ella", "deviation", "\"weeks\":[" + week + "],\"weekdays\":[{\"weekday\":\"1\",\"childPresence\":{\"type\":\"absent\"}}]");
        ScheduleListActivity list = ScheduleSteps.openList("Ella Berg");

        CreateScheduleActivity create = ScheduleSteps.openCreate(list, "Week " + week);
        // Row 2 of the create screen holds the weeks field, filled with the one seeded week.
        EditText weeks = ScheduleSteps.laidOut(create, R.id.scheduleCreateRecyclerView).getChildAt(2).findViewById(R.id.weeksValueEditText);
        assertEquals(String.valueOf(week), weeks.getText().toString());
        // Typed apart with a space, which the field allows as well as a comma
        weeks.setText(week + " " + next);
        // The IME done action commits what was typed in the weeks field.
        weeks.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ScheduleSteps.done(create, list);
        // The two weeks come back joined with a comma and a space.
        assertEquals("Week " + week + ", " + next, ScheduleSteps.texts(ScheduleSteps.laidOut(list, R.id.recyclerView)).get(1));

        create = ScheduleSteps.openCreate(list, "Week " + week + ", " + next);
        // Delete asks for confirmation, and the positive answer removes the deviation.
        Screens.click(create, R.id.deleteButton);
        ScheduleSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Looping.until(create::isFinishing);
        Screens.returnResult(create, list);
        assertEquals(List.of("Deviations", "Add deviation"), ScheduleSteps.texts(ScheduleSteps.laidOut(list, R.id.recyclerView)).subList(0, 2));
        // The API then lists no deviation schedules.
        assertTrue(LocalServers.api(user.getSessionToken(), "GET", "/api/schedule/v1/children/ella/schedules", null).contains("\"deviationSchedules\":{\"data\":[]"));
    }
}
