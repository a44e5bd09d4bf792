/*
 * Drives the presence child screen against the local backend. Each test makes a staff user at a
 * school, sets children's presence through the API as another teacher would, opens the day screen
 * and taps a child's row. Changes go through the check popup, a confirm dialog or the message
 * screen. After each change the child screen finishes and its result is handed back to the day
 * screen, which is then checked for the moved row and new counts.
 */
package com.sybevex.android;

import static com.sybevex.android.PresenceRuns.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.presence.child.PresenceChildActivity;
import com.sybevex.android.ui.presence.day.PresenceDayActivity;
import com.sybevex.android.ui.schedule.message.MessageActivity;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One child from the day screen: check in now and back on the day screen with the new state
 * and counts; then check out at a picked time (the guardians are told), report absent, and write
 * a message of the day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PresenceChildTest {

    /** Taps the child's cell on the day screen and returns the child screen it opens. */
    static PresenceChildActivity openChild(PresenceDayActivity day, String name) throws Exception {
        // Lets one second of delayed work on the day screen run before the tap.
        PresenceRuns.idleFor(1000);
        Screens.click(row(day, name));
        return Screens.next(day, PresenceChildActivity.class);
    }

    /** The row of the screen's list that shows the text. */
    static View row(Activity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Only attached children are searched, which the tall h2000dp screen of the Config keeps
        // in view. contains compares whole texts, so "Ella" alone would not match a cell that
        // shows "Ella Berg".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // The failure message lists every text the list held.
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /** Taps check in or out, then "now" (time null) or the picked time in the popup. */
    private static void check(PresenceChildActivity child, Integer hour, Integer quarter) throws Exception {
        Screens.click(child, R.id.checkButton);
        View popup = child.getPopupWindow().getContentView();
        // A null hour picks the current time, and the quarter is then ignored.
        if (hour == null) {
            Screens.click(popup.findViewById(R.id.currentTimeButton));
        } else {
            ((NumberPicker) popup.findViewById(R.id.hoursPicker)).setValue(hour);
            ((NumberPicker) popup.findViewById(R.id.minutesPicker)).setValue(quarter);
            // The minutes picker holds a quarter of the hour, not minutes: check(child, 16, 2)
            // ends as "Checked out: 16:30" in the check-out test.
            Screens.click(popup.findViewById(R.id.doneButton));
        }
    }

    /** Waits for the child screen to show the text, then to finish and hand the day screen its result. */
    private static void backToDay(PresenceChildActivity child, String shown, PresenceDayActivity day) throws Exception {
        Looping.until(() -> texts(child.findViewById(R.id.recyclerView)).contains(shown));
        // The child screen is expected to finish only after this second of looper time has passed.
        PresenceRuns.idleFor(1000);
        assertTrue(child.isFinishing());
        Screens.returnResult(child, day);
    }

    @Test
    public void checksAChildIn() throws Exception {
        PresenceRuns.staff("birch");
        // All four children start absent, so the school count reads 0/4.
        for (String id : new String[] {"ella", "maja", "noah", "liam"}) PresenceRuns.setPresence(id, "absent", null);
        PresenceDayActivity day = PresenceRuns.openDay();
        assertTrue(texts(day.findViewById(R.id.recyclerView)).contains("0/4"));

        PresenceChildActivity child = openChild(day, "Ella Berg");
        List<String> shown = texts(child.findViewById(R.id.recyclerView));
        // The first text of the child's list is the child's present state.
        assertEquals("Absent", shown.get(0));
        assertTrue(shown.contains("Check in"));

        check(child, null, null);
        backToDay(child, "Checked in", day);
        // Ella has moved to the Present section once her name comes before the Absent heading.
        Looping.until(() -> texts(day.findViewById(R.id.recyclerView)).indexOf("Ella Berg") < texts(day.findViewById(R.id.recyclerView)).indexOf("Absent"));
        List<String> now = texts(day.findViewById(R.id.recyclerView));
        // Skips the first text; with Ella checked in, the school count is 1/4 and she appears
        // under Present, Ladybirds.
        assertEquals(Arrays.asList("-", "Department", "1/4", "School", "Present", "Ladybirds", "Ella Berg"), now.subList(1, 8));
    }

    @Test
    public void checksAChildOutAtAPickedTimeAndTellsTheGuardians() throws Exception {
        ParseUser guardian = LocalServers.signUp("Eva", "Berg");
        // Makes this user a guardian of noah, so noah's check-out is pushed to them.
        LocalServers.stub("PUT", "/stub/schools/v1/guardians/" + guardian.getObjectId(), "{\"children\":[\"noah\"]}");
        PresenceRuns.staff("birch");
        PresenceRuns.setPresence("noah", "checked-in", "08:00");
        PresenceDayActivity day = PresenceRuns.openDay();

        PresenceChildActivity child = openChild(day, "Noah Berg");
        check(child, 16, 2);
        backToDay(child, "Checked out: 16:30", day);
        assertTrue(texts(child.findViewById(R.id.recyclerView)).contains("Checked in: 08:00"));

        boolean told = false;
        // push.jsonl holds one push per line for the whole run. A line counts only if its users
        // include this guardian's id and its alert body is the check-out text; |= keeps any match.
        for (String line : Files.readAllLines(LocalServers.runDir().toPath().resolve("push.jsonl"))) {
            JSONObject push = new JSONObject(line);
            told |= push.optJSONArray("users") != null && push.getJSONArray("users").toString().contains("\"" + guardian.getObjectId() + "\"")
                    && push.getJSONObject("alert").toString().contains("\"body\":\"Checked out 16:30\"");
        }
        assertTrue(told);
    }

    @Test
    public void keepsTheStateWhenTheCheckOutIsBeforeTheCheckIn() throws Exception {
        PresenceRuns.staff("birch");
        PresenceRuns.setPresence("liam", "checked-in", "10:00");
        PresenceDayActivity day = PresenceRuns.openDay();

        PresenceChildActivity child = openChild(day, "Liam Sund");
        // A check-out at 09:00 comes before the 10:00 check-in, so it must be refused.
        check(child, 9, 0);
        Looping.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(child.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        // After the error the screen stays open with its state unchanged, and the backend still
        // holds checked-in.
        assertFalse(child.isFinishing());
        assertEquals("Checked in", texts(child.findViewById(R.id.recyclerView)).get(0));
        assertTrue(PresenceRuns.api("GET", "/api/presence/v1/children/liam", null).contains("\"presence\":\"checked-in\""));
    }

    @Test
    public void reportsAChildAbsent() throws Exception {
        PresenceRuns.staff("birch");
        PresenceRuns.setPresence("maja", "checked-in", "08:00");
        PresenceDayActivity day = PresenceRuns.openDay();

        PresenceChildActivity child = openChild(day, "Maja Holm");
        // Tapping the row asks for confirmation, and the positive button gives it.
        Screens.click(row(child, "Report absent"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backToDay(child, "Absent", day);
        // Reporting the child absent clears the check-in time to "-".
        assertTrue(texts(child.findViewById(R.id.recyclerView)).contains("Check-in: -"));
        Looping.until(() -> texts(day.findViewById(R.id.recyclerView)).indexOf("Maja Holm") > texts(day.findViewById(R.id.recyclerView)).indexOf("Absent"));
    }

    @Test
    public void writesAMessageOfTheDay() throws Exception {
        PresenceRuns.staff("birch");
        PresenceDayActivity day = PresenceRuns.openDay();

        PresenceChildActivity child = openChild(day, "Liam Sund");
        Screens.click(child.findViewById(R.id.createMessageImageView));
        MessageActivity message = Screens.next(child, MessageActivity.class);
        // nanoTime makes the text unique, so row() finds this message and no other.
        String text = "Liam is picked up by his grandmother " + System.nanoTime();
        ((EditText) message.findViewById(R.id.createMessageEditText)).setText(text);
        Screens.click(message.findViewById(R.id.saveButton));
        // Lets the save's delayed work run before waiting for the message screen to finish.
        PresenceRuns.idleFor(300);
        Looping.until(message::isFinishing);
        Screens.returnResult(message, child);
        // The message is followed by its author, the staff user that staff() signed up.
        List<String> shown = texts(row(child, text));
        assertEquals("Tove Lund", shown.get(shown.indexOf(text) + 1));
    }
}
