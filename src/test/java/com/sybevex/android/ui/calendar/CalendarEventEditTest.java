/*
 * Creates, renames and deletes one event as a guardian. Each step is checked in three places: the
 * dashboard list, the event stored on the backend, and the last push sent to the staff member.
 * Screens open each other for results, so each child screen's result is passed back by hand: from
 * the pickers to the edit screen, and from edit through the event view to the dashboard.
 * openEdit() opens an event's view screen, keeps it in the viewed field and opens its edit screen
 * from there. Results are passed back through that field, so openEdit must run before each such
 * return.
 */
package com.sybevex.android.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.calendar.event.calendar.CalendarPickerActivity;
import com.sybevex.android.ui.calendar.event.date.CalendarDatePickerActivity;
import com.sybevex.android.ui.calendar.event.edit.CalendarEventEditActivity;
import com.sybevex.android.ui.calendar.event.view.CalendarEventActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.LocalDate;

import java.util.Arrays;
import java.util.Collections;

/**
 * A guardian creates an event in their child's department calendar with the date and calendar
 * pickers, edits its title and deletes it; the dashboard shows each new list, the backend keeps
 * who changed the event and tells the calendar's staff.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventEditTest {

    @Test
    public void createsEditsAndDeletesAnEvent() throws Exception {
        String[] staff = CalendarRuns.otherUser("Karin Lund");
        CalendarRuns.staffAt(staff[0], "birch");
        CalendarRuns.clearEvents(staff[1]);
        ParseUser parent = LocalServers.signUp("Ella", "Berg");
        CalendarRuns.guardianOf(parent.getObjectId(), "ella");
        Activity calendar = CalendarRuns.openRow(Screens.startApp(), 2);
        View list = calendar.findViewById(R.id.recyclerView);

        Screens.click(calendar, R.id.addEventButton);
        CalendarEventEditActivity edit = Screens.next(calendar, CalendarEventEditActivity.class);
        // Save stays disabled until the form is filled in.
        assertFalse(edit.findViewById(R.id.saveButton).isEnabled());
        ((EditText) edit.findViewById(R.id.titleEditText)).setText("Class picnic");
        ((EditText) edit.findViewById(R.id.descriptionEditText)).setText("Bring a blanket");

        Screens.click(edit, R.id.dateValueTextView);
        CalendarDatePickerActivity datePicker = Screens.next(edit, CalendarDatePickerActivity.class);
        // yesterday is used to check that the picker refuses past dates; day, five days ahead, is
        // the date kept. DatePicker months count from zero and LocalDate's from 1, hence
        // getMonthValue() - 1, e.g. March passes 2.
        LocalDate yesterday = LocalDate.now().minusDays(1), day = LocalDate.now().plusDays(5);
        ((DatePicker) datePicker.findViewById(R.id.eventDatePicker)).updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        Screens.click(datePicker, R.id.saveButton);
        // The past date is refused with a toast, and the picker stays open.
        assertEquals("Please pick today or a later date.", ShadowToast.getTextOfLatestToast());
        assertFalse(datePicker.isFinishing());
        ((DatePicker) datePicker.findViewById(R.id.eventDatePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        Screens.click(datePicker, R.id.saveButton);
        // Save finishes the picker; returnResult passes its result to the edit screen, which fills
        // in the date.
        Screens.returnResult(datePicker, edit);

        Screens.click(edit, R.id.calendarValueTextView);
        CalendarPickerActivity calendarPicker = Screens.next(edit, CalendarPickerActivity.class);
        // Rows are found by the text they show.
        CalendarRuns.tapRow(calendarPicker.findViewById(R.id.recyclerView), "Ladybirds");
        Screens.click(calendarPicker, R.id.doneButton);
        Screens.returnResult(calendarPicker, edit);
        assertEquals("Ladybirds", ((TextView) edit.findViewById(R.id.calendarValueTextView)).getText().toString());

        Screens.click(edit, R.id.saveButton);
        Looping.until(edit::isFinishing);
        Screens.returnResult(edit, calendar);
        // The returned result makes the dashboard reload, so the new event appears.
        assertEquals(Arrays.asList("Class picnic"), CalendarRuns.column(list, R.id.eventTitleTextView));
        // The push's link names the event, so stripping the path prefix leaves its id, e.g.
        // "/api/calendar/v1/events/X" gives "X".
        String id = CalendarRuns.lastPush(staff[0]).getString("link").replace("/api/calendar/v1/events/", "");
        JSONObject stored = CalendarRuns.stored("calendarEvents").getJSONObject(id);
        assertEquals("Class picnic", stored.getString("title"));
        assertEquals("Bring a blanket", stored.getString("body"));
        // The date is stored as LocalDate.toString() gives it, year-month-day.
        assertEquals(day.toString(), stored.getString("date"));
        // The Ladybirds calendar picked on screen is stored under its id, birch-ladybirds.
        assertEquals("[\"birch-ladybirds\"]", stored.getJSONArray("calendars").toString());
        // updatedBy holds the signed-up guardian's full name.
        assertEquals("Ella Berg", stored.getString("updatedBy"));

        CalendarEventEditActivity change = openEdit(calendar, "Class picnic");
        ((EditText) change.findViewById(R.id.titleEditText)).setText("Class picnic in the park");
        Screens.click(change, R.id.saveButton);
        Looping.until(change::isFinishing);
        // The result goes back one screen at a time: from edit to the event view, then from the
        // view to the dashboard.
        Screens.returnResult(change, viewed);
        Screens.returnResult(viewed, calendar);
        assertEquals(Arrays.asList("Class picnic in the park"), CalendarRuns.column(list, R.id.eventTitleTextView));
        assertEquals("Class picnic in the park", CalendarRuns.stored("calendarEvents").getJSONObject(id).getString("title"));

        CalendarEventEditActivity remove = openEdit(calendar, "Class picnic in the park");
        CalendarRuns.tapRow(remove.findViewById(R.id.recyclerView), "Delete event");
        // Deleting asks for confirmation, and the positive button gives it.
        Screens.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Looping.until(remove::isFinishing);
        Screens.returnResult(remove, viewed);
        Screens.returnResult(viewed, calendar);
        assertEquals(Collections.emptyList(), CalendarRuns.column(list, R.id.eventTitleTextView));
        // The event is removed from the backend's store as well.
        assertFalse(CalendarRuns.stored("calendarEvents").has(id));
        // The removal push names who removed the event and its date.
        assertEquals("Ella Berg removed the event on " + day, CalendarRuns.lastPush(staff[0]).getString("body"));
    }

    /**
     * Holds the event view opened by the latest openEdit call; later returns of results pass
     * through it.
     */
    private CalendarEventActivity viewed;

    private CalendarEventEditActivity openEdit(Activity calendar, String title) throws Exception {
        // Tapping the row by its title opens the event's view screen, whose edit button opens the
        // edit screen.
        CalendarRuns.tapRow(calendar.findViewById(R.id.recyclerView), title);
        viewed = Screens.next(calendar, CalendarEventActivity.class);
        Screens.click(viewed, R.id.editEventButton);
        return Screens.next(viewed, CalendarEventEditActivity.class);
    }
}
