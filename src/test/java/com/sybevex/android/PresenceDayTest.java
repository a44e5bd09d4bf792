package com.sybevex.android;

import static com.sybevex.android.PresenceRuns.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.sybevex.android.ui.presence.day.PresenceDayActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * H1: a teacher opens presence from the groups tab: the day of all departments of the school,
 * then one department picked, then pulled to refresh after another teacher's change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PresenceDayTest {

    @Test
    public void showsTheDayByDepartment() throws Exception {
        PresenceRuns.staff("birch");
        PresenceRuns.setPresence("ella", "checked-in", "08:00");
        PresenceRuns.setPresence("maja", "absent", null);
        PresenceRuns.setPresence("noah", "checked-in", "08:30");
        PresenceRuns.setPresence("noah", "checked-out", "09:00");
        PresenceRuns.setPresence("liam", "absent", null);

        PresenceDayActivity day = PresenceRuns.openDay();
        // All departments: the school's counts, each group by department (sorted by name).
        List<String> all = texts(day.findViewById(R.id.recyclerView));
        assertEquals(Arrays.asList("All children", "-", "Department", "1/4", "School",
                "Present", "Ladybirds", "Ella Berg", "08:00",
                "Not present", "Bumblebees", "Noah Berg", "09:00",
                "Absent", "Bumblebees", "Liam Sund", "Ladybirds", "Maja Holm"), all);

        Spinner picker = day.findViewById(R.id.departmentPickerSpinner);
        picker.setSelection(2);
        Looping.until(() -> texts(day.findViewById(R.id.recyclerView)).contains("1/2"));
        assertEquals(Arrays.asList("Ladybirds", "1/2", "Department", "1/4", "School",
                "Present", "Ella Berg", "08:00", "Absent", "Maja Holm"), texts(day.findViewById(R.id.recyclerView)));

        PresenceRuns.setPresence("maja", "checked-in", "09:15");
        day.onRefresh();
        Looping.until(() -> texts(day.findViewById(R.id.recyclerView)).contains("2/2"));
        assertEquals(Arrays.asList("Ladybirds", "2/2", "Department", "2/4", "School",
                "Present", "Ella Berg", "08:00", "Maja Holm", "09:15"), texts(day.findViewById(R.id.recyclerView)));
    }

    @Test
    public void showsAnEmptyDayWithNoDepartments() throws Exception {
        PresenceRuns.staff(null);

        PresenceDayActivity day = PresenceRuns.openDay();
        List<String> shown = texts(day.findViewById(R.id.recyclerView));
        assertEquals(Arrays.asList("All children", "-", "Department", "0/0", "School"), shown);
        assertFalse(day.isFinishing());
    }
}
