package com.sybevex.android;

import static com.sybevex.android.PresenceRuns.texts;
import static org.junit.Assert.assertEquals;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sybevex.android.ui.presence.day.PresenceDayActivity;
import com.sybevex.android.ui.presence.week.PresenceWeekActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the day screen, a department's week: each child's days with the times of the present
 * ones and the count of present children a day; then the previous and the next week.
 */
@RunWith(RobolectricTestRunner.class)
// A phone whose weeks start on Monday and are numbered as the backend's (ISO) weeks, so that the
// current week is "This week" on any day; a US phone's week starts on Sunday.
@Config(qualifiers = "en-rGB-h2000dp")
public class PresenceWeekTest {

    /** Picks the department in the day screen's picker and opens its week. */
    private static PresenceWeekActivity openWeek(PresenceDayActivity day, int department, String name) throws Exception {
        Spinner picker = day.findViewById(R.id.departmentPickerSpinner);
        picker.setSelection(department);
        Looping.until(() -> texts(day.findViewById(R.id.recyclerView)).get(0).equals(name));
        Screens.click(day, R.id.weekTextView);
        return Screens.next(day, PresenceWeekActivity.class);
    }

    /** The texts of the week grid's cell at the position. */
    private static List<String> cell(PresenceWeekActivity week, int position) {
        RecyclerView grid = week.findViewById(R.id.recyclerView);
        return texts(grid.getLayoutManager().findViewByPosition(position));
    }

    private static String range(LocalDate monday) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("d MMM");
        return monday.format(format) + " - " + monday.plusDays(4).format(format);
    }

    @Test
    public void showsTheWeekOfADepartment() throws Exception {
        PresenceRuns.staff("birch");
        PresenceRuns.setPresence("ella", "checked-in", "08:00");
        PresenceRuns.setPresence("ella", "checked-out", "15:30");
        PresenceRuns.setPresence("maja", "absent", null);
        PresenceWeekActivity week = openWeek(PresenceRuns.openDay(), 2, "Ladybirds");

        assertEquals("Ladybirds", ((TextView) week.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("This week", ((TextView) week.findViewById(R.id.weekTextView)).getText().toString());
        // Rows of six cells: the day names, Ella, Maja, then the counts under a caption.
        List<String> grid = texts(week.findViewById(R.id.recyclerView));
        assertEquals(Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Ella Berg"), grid.subList(0, 6));
        assertEquals(Arrays.asList("Ella Berg"), cell(week, 6));
        assertEquals(Arrays.asList("Maja Holm"), cell(week, 12));
        assertEquals(Arrays.asList("Present"), cell(week, 18));
        int today = LocalDate.now().getDayOfWeek().getValue();
        if (today <= 5) {
            assertEquals(Arrays.asList("08:00", "15:30"), cell(week, 6 + today));
            assertEquals(Arrays.asList(), cell(week, 12 + today));
            assertEquals(Arrays.asList("1"), cell(week, 18 + today));
        }

        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        Screens.click(week, R.id.prevWeekButton);
        Looping.until(() -> !((TextView) week.findViewById(R.id.weekTextView)).getText().toString().equals("This week"));
        assertEquals(range(monday.minusWeeks(1)), ((TextView) week.findViewById(R.id.weekTextView)).getText().toString());
        assertEquals(Arrays.asList("Ella Berg"), cell(week, 6));

        Screens.click(week, R.id.nextWeekButton);
        Looping.until(() -> ((TextView) week.findViewById(R.id.weekTextView)).getText().toString().equals("This week"));
        Screens.click(week, R.id.nextWeekButton);
        Looping.until(() -> ((TextView) week.findViewById(R.id.weekTextView)).getText().toString().equals(range(monday.plusWeeks(1))));
    }

    @Test
    public void showsAnEarlierWeekOfADepartmentWithNoChildren() throws Exception {
        PresenceRuns.staff("elm");
        PresenceWeekActivity week = openWeek(PresenceRuns.openDay(), 1, "Hedgehogs");
        assertEquals(Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Present", "0", "0", "0", "0", "0"), texts(week.findViewById(R.id.recyclerView)));

        Screens.click(week, R.id.prevWeekButton);
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        Looping.until(() -> ((TextView) week.findViewById(R.id.weekTextView)).getText().toString().equals(range(monday.minusWeeks(1))));
    }
}
