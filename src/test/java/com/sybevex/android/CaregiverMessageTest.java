/*
 * Drives the schedule date screen of a guardian's child in Robolectric: each test seeds a
 * guardian, a base schedule and a second user through ScheduleSteps, picks the child, and opens
 * next week's Monday. The first test follows one message from creation through an edit to its
 * deletion, checking the date's rows, the last push and the stored date. The second checks that
 * saving over another user's message only shows a toast. After each message screen finishes,
 * Screens.returnResult hands it back to the date screen before its list is laid out and read
 * again.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.schedule.date.ScheduleDateActivity;
import com.sybevex.android.ui.schedule.message.MessageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import java.util.List;

/**
 * A guardian writes a message to the staff about a date (the staff are told), edits it, and
 * deletes it by emptying its text; a message of someone else can't be changed.
 */
@RunWith(RobolectricTestRunner.class)
public class CaregiverMessageTest {
    /**
     * plusWeeks(1) moves a week ahead, then with(MONDAY) moves to the Monday of that ISO week, so
     * the date is always one to seven days after today: from a Wednesday it is five days later,
     * from a Sunday it is the next day.
     */
    private static final LocalDate MONDAY = LocalDate.now().plusWeeks(1).with(DayOfWeek.MONDAY);

    /**
     * Opens the message screen from the row's view, writes the text and saves it with a quick
     * double tap, of which one save must come.
     */
    private static MessageActivity write(ScheduleDateActivity date, android.view.View row, String text) throws Exception {
        Screens.click(row);
        // The click above opens the message screen, and Screens.next takes that activity as
        // started from the date screen.
        MessageActivity message = Screens.next(date, MessageActivity.class);
        ((EditText) message.findViewById(R.id.createMessageEditText)).setText(text);
        // Two clicks in a row make the double tap; a second save would leave a second message row,
        // which the delete step's row count would catch.
        Screens.click(message.findViewById(R.id.createMessageToolbar).findViewById(R.id.saveButton));
        Screens.click(message.findViewById(R.id.createMessageToolbar).findViewById(R.id.saveButton));
        ScheduleSteps.later(300);
        return message;
    }

    @Test
    public void writesEditsAndDeletesAMessageToTheStaff() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        String staff = ScheduleSteps.otherUser("Siv Lund", null, "birch")[0];
        ScheduleDateActivity date = ScheduleSteps.openDate(ScheduleSteps.pick(ScheduleSteps.openPicker(), "Ella Berg"), MONDAY);
        RecyclerView rows = ScheduleSteps.laidOut(date, R.id.recyclerView);
        // The number of rows before any message exists; a new message row then appears at index
        // count, which is why the later checks read that index.
        int count = rows.getChildCount();

        // The message icon in the date's fourth row starts a new message rather than opening an
        // existing one.
        Activity message = write(date, rows.getChildAt(3).findViewById(R.id.dayMessageImageView), "Her aunt picks Ella up");
        Looping.until(message::isFinishing);
        Screens.returnResult(message, date);
        rows = ScheduleSteps.laidOut(date, R.id.recyclerView);
        // The first two texts of the new row are the message and its author's full name.
        assertEquals(List.of("Her aunt picks Ella up", "Anna Berg"), ScheduleSteps.texts(rows.getChildAt(count)).subList(0, 2));
        JSONObject push = ScheduleSteps.lastPush();
        // LocalDate's toString gives the ISO year-month-day form, which is the form the push
        // link's path uses.
        assertTrue(push.getJSONArray("users").toString().contains(staff));
        assertEquals("/api/schedule/v1/children/ella/dates/" + MONDAY, push.getJSONObject("alert").getString("link"));

        // Tapping the message row itself reopens the saved message, and write replaces its text.
        message = write(date, rows.getChildAt(count), "Her uncle picks Ella up");
        Looping.until(message::isFinishing);
        Screens.returnResult(message, date);
        rows = ScheduleSteps.laidOut(date, R.id.recyclerView);
        assertEquals("Her uncle picks Ella up", ScheduleSteps.texts(rows.getChildAt(count)).get(0));

        // Saving empty text deletes the message, so the list goes back to count rows and neither
        // text, both ending in "Ella up", is left in the stored date.
        message = write(date, rows.getChildAt(count), "");
        Looping.until(message::isFinishing);
        Screens.returnResult(message, date);
        assertEquals(count, ScheduleSteps.laidOut(date, R.id.recyclerView).getChildCount());
        assertFalse(LocalServers.api(user.getSessionToken(), "GET", "/api/schedule/v1/children/ella/dates/" + MONDAY, null).contains("Ella up"));
    }

    @Test
    public void aMessageOfSomeoneElseCannotBeChanged() throws Exception {
        ParseUser user = ScheduleSteps.guardian("Anna", "ella");
        ScheduleSteps.baseSchedule(user, "ella", MONDAY);
        // Index 1 of the array from otherUser is passed as the author of a message already on the
        // date, so it belongs to someone other than the guardian.
        ScheduleSteps.message(ScheduleSteps.otherUser("Siv Lund", null, "birch")[1], "ella", MONDAY, "Ella slept well");
        ScheduleDateActivity date = ScheduleSteps.openDate(ScheduleSteps.pick(ScheduleSteps.openPicker(), "Ella Berg"), MONDAY);
        RecyclerView rows = ScheduleSteps.laidOut(date, R.id.recyclerView);

        // The other user's message is the date's last row.
        MessageActivity message = write(date, rows.getChildAt(rows.getChildCount() - 1), "Ella slept badly");
        Looping.until(() -> "Only the author may change a message".equals(ScheduleSteps.toast()));
        // A refused save keeps the message screen open.
        assertFalse(message.isFinishing());
    }
}
