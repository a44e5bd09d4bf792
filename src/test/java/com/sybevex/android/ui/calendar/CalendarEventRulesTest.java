/*
 * Drives the event edit screen through the app's screens. newEvent signs up a guardian, opens the
 * calendar feature row and taps add. pickCalendar opens the calendar picker from that edit screen
 * and taps rows by name. A picker's choice reaches the edit screen only after
 * Screens.returnResult. The first test checks what the calendar field shows and when save is
 * enabled. The second saves into a calendar the guardian can't write to, then checks the toast,
 * the open screen and the backend's stored events.
 */
package com.sybevex.android.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.calendar.event.calendar.CalendarPickerActivity;
import com.sybevex.android.ui.calendar.event.edit.CalendarEventEditActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Iterator;

/**
 * The event editor's rules: save needs a title with text and a calendar; the calendar picker's Done with nothing
 * picked leaves the event without one; a calendar that is read-only to the user refuses the event
 * and the edit screen stays with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventRulesTest {

    /**
     * Signs up a fresh Parse user and registers them with the backend stub as guardian of ella
     * before the app starts. openRow then taps the groups tab's feature row of type 2 and returns
     * the screen it opens.
     */
    private CalendarEventEditActivity newEvent() throws Exception {
        ParseUser parent = LocalServers.signUp("Ella", "Berg");
        CalendarRuns.guardianOf(parent.getObjectId(), "ella");
        Activity calendar = CalendarRuns.openRow(Screens.startApp(), 2);
        Screens.click(calendar, R.id.addEventButton);
        return Screens.next(calendar, CalendarEventEditActivity.class);
    }

    /**
     * Each name in taps is tapped in order, so naming a calendar twice selects and then unselects
     * it. The picker is returned still open, so the caller decides whether to tap Done.
     */
    private static CalendarPickerActivity pickCalendar(CalendarEventEditActivity edit, String... taps) throws Exception {
        Screens.click(edit, R.id.calendarValueTextView);
        CalendarPickerActivity picker = Screens.next(edit, CalendarPickerActivity.class);
        for (String name : taps) CalendarRuns.tapRow(picker.findViewById(R.id.recyclerView), name);
        return picker;
    }

    /**
     * Reads the calendar text on the edit screen, which is how the tests see what the picker
     * handed back.
     */
    private static String calendarShown(CalendarEventEditActivity edit) {
        return ((TextView) edit.findViewById(R.id.calendarValueTextView)).getText().toString();
    }

    @Test
    public void savesOnlyWithATitleAndACalendar() throws Exception {
        CalendarEventEditActivity edit = newEvent();
        ((EditText) edit.findViewById(R.id.titleEditText)).setText("   ");

        // Done is tapped with no row touched; after returnResult the calendar field must be empty.
        CalendarPickerActivity picker = pickCalendar(edit);
        Screens.click(picker, R.id.doneButton); // nothing picked
        Screens.returnResult(picker, edit);
        assertEquals("", calendarShown(edit));

        picker = pickCalendar(edit, "Ladybirds", "Ladybirds"); // the second tap takes it back
        // Selecting and then unselecting the same row leaves Done disabled.
        assertFalse(picker.findViewById(R.id.doneButton).isEnabled());
        // A third tap selects the calendar again, and that is what Done hands back.
        CalendarRuns.tapRow(picker.findViewById(R.id.recyclerView), "Ladybirds");
        Screens.click(picker, R.id.doneButton);
        Screens.returnResult(picker, edit);
        assertEquals("Ladybirds", calendarShown(edit));
        assertFalse(edit.findViewById(R.id.saveButton).isEnabled()); // the title is blank

        ((EditText) edit.findViewById(R.id.titleEditText)).setText("Book swap");
        assertTrue(edit.findViewById(R.id.saveButton).isEnabled()); // the date is today's
    }

    @Test
    public void aReadOnlyCalendarRefusesTheEvent() throws Exception {
        CalendarEventEditActivity edit = newEvent();
        // System.nanoTime makes the title unique, so the store check below can't match an event
        // from another run.
        String title = "Assembly " + System.nanoTime();
        ((EditText) edit.findViewById(R.id.titleEditText)).setText(title);
        // The school's own calendar is picked, and a guardian may not write to it.
        CalendarPickerActivity picker = pickCalendar(edit, "Birch School");
        Screens.click(picker, R.id.doneButton);
        Screens.returnResult(picker, edit);

        Screens.click(edit, R.id.saveButton);
        // Saving is asynchronous, so this waits until some toast exists before reading it.
        Looping.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(edit.getString(R.string.login_general_error), ShadowToast.getTextOfLatestToast());
        // isFinishing is false, so the refused save left the edit screen open.
        assertFalse(edit.isFinishing());
        // Reads the calendarEvents table of the backend's store and checks that no stored event
        // carries this run's title.
        JSONObject events = CalendarRuns.stored("calendarEvents");
        for (Iterator<String> ids = events.keys(); ids.hasNext(); ) {
            assertFalse(events.getJSONObject(ids.next()).getString("title").equals(title));
        }
    }
}
