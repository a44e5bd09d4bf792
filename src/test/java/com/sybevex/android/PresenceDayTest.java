/*
 * Opens the presence day screen as a staff user after setting children's states through the API,
 * and reads its list as a flat list of texts. One test compares that list for all departments,
 * then for one department picked in the spinner, then again after another teacher's change and a
 * refresh. Another shows the empty day of a teacher with no school. The last calls BackendPresence
 * directly and expects its failure callback.
 */
package com.sybevex.android;

import static com.sybevex.android.PresenceRuns.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.parse.ParseUser;
import com.sybevex.android.network.jsonapi.backend.BackendPresence;
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject;
import com.sybevex.android.network.jsonapi.models.presence.Department;
import com.sybevex.android.ui.presence.day.PresenceDayActivity;

import java.util.Arrays;
import java.util.List;

import moe.banana.jsonapi2.ObjectDocument;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A teacher opens presence from the groups tab: the day of all departments of the school,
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
        // A check-out replaces the check-in, so Noah appears under Not present with the 09:00
        // time.
        PresenceRuns.setPresence("noah", "checked-out", "09:00");
        PresenceRuns.setPresence("liam", "absent", null);

        PresenceDayActivity day = PresenceRuns.openDay();
        // All departments: the school's counts, each group by department (sorted by name).
        List<String> all = texts(day.findViewById(R.id.recyclerView));
        // 1/4 counts only Ella. The department count is "-" while all departments are shown, and
        // each child follows its group's name.
        assertEquals(Arrays.asList("All children", "-", "Department", "1/4", "School",
                "Present", "Ladybirds", "Ella Berg", "08:00",
                "Not present", "Bumblebees", "Noah Berg", "09:00",
                "Absent", "Bumblebees", "Liam Sund", "Ladybirds", "Maja Holm"), all);

        Spinner picker = day.findViewById(R.id.departmentPickerSpinner);
        // Position 2 of birch's picker is Ladybirds, Ella's and Maja's department.
        picker.setSelection(2);
        Looping.until(() -> texts(day.findViewById(R.id.recyclerView)).contains("1/2"));
        // With one department picked, the rows drop the group names, and the school count stays
        // 1/4.
        assertEquals(Arrays.asList("Ladybirds", "1/2", "Department", "1/4", "School",
                "Present", "Ella Berg", "08:00", "Absent", "Maja Holm"), texts(day.findViewById(R.id.recyclerView)));

        PresenceRuns.setPresence("maja", "checked-in", "09:15");
        // Calls the refresh handler directly, as a pull to refresh would.
        day.onRefresh();
        // Maja's check-in raises both counts, to 2/2 in the department and 2/4 in the school.
        Looping.until(() -> texts(day.findViewById(R.id.recyclerView)).contains("2/2"));
        assertEquals(Arrays.asList("Ladybirds", "2/2", "Department", "2/4", "School",
                "Present", "Ella Berg", "08:00", "Maja Holm", "09:15"), texts(day.findViewById(R.id.recyclerView)));
    }

    @Test
    public void showsAnEmptyDayWithNoDepartments() throws Exception {
        // No school is stubbed for this teacher, so the day has no departments or children.
        PresenceRuns.staff(null);

        PresenceDayActivity day = PresenceRuns.openDay();
        List<String> shown = texts(day.findViewById(R.id.recyclerView));
        assertEquals(Arrays.asList("All children", "-", "Department", "0/0", "School"), shown);
        // An empty day does not close the screen.
        assertFalse(day.isFinishing());
    }

    /** The screens dismiss their busy dialog on a failure: an answer that is no document is one. */
    @Test
    public void endsInAFailureWhenTheAnswerIsNoDocument() throws Exception {
        PresenceRuns.staff("birch");
        // A relative's photo: an answer of the backend that is a JPEG.
        String relative = new JSONObject(PresenceRuns.api("POST", "/api/relatives/v1/relatives",
                "{\"data\":{\"attributes\":{\"name\":\"Ann\",\"child_id\":\"ella\"}}}")).getJSONObject("data").getString("id");
        // Uploads a three-byte image/jpeg body as multipart form data, authorised by the current
        // user's session token.
        Request upload = new Request.Builder().url("https://backend.service.example/api/relatives/v1/relatives/" + relative + "/image")
                .header("Authorization", "Bearer " + ParseUser.getCurrentUser().getSessionToken())
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.jpg",
                        RequestBody.create(new byte[] {(byte) 0xff, (byte) 0xd8, 0}, MediaType.parse("image/jpeg"))).build()).build();
        String photo;
        try (Response response = new OkHttpClient().newCall(upload).execute()) {
            photo = new JSONObject(response.body().string()).getJSONObject("data").getJSONObject("attributes").getString("image");
        }
        PresenceDayActivity day = PresenceRuns.openDay();
        // A one-element array lets the anonymous callback store its result, since captured locals
        // must be effectively final.
        String[] result = {null};
        // The image value goes where getDepartment takes a department id, and whichever callback
        // runs records its name.
        new BackendPresence(day).getDepartment(photo, new JSONAPICallbackObject<Department>() {
            @Override public void onSuccess(ObjectDocument<Department> document) { result[0] = "success"; }
            @Override public void onClientError(Integer status, String body) { result[0] = "client error"; }
            @Override public void onFailure() { result[0] = "failure"; }
        });
        Looping.until(() -> result[0] != null);
        assertEquals("failure", result[0]);
    }
}
