package com.sybevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.extra.adapter.HashtagListAdapter;
import com.sybevex.android.ui.schedule.childpicker.ScheduleChildPickerActivity;
import com.sybevex.android.ui.schedule.childschedule.ScheduleChildScheduleActivity;
import com.sybevex.android.ui.schedule.create.CreateScheduleActivity;
import com.sybevex.android.ui.schedule.create.ScheduleDatePickerActivity;
import com.sybevex.android.ui.schedule.date.ScheduleDateActivity;
import com.sybevex.android.ui.schedule.schedulelist.ScheduleListActivity;
import com.sybevex.android.ui.schedule.day.ScheduleDayActivity;
import com.sybevex.android.ui.schedule.day.ScheduleDayMessageActivity;
import com.sybevex.android.ui.schedule.time.ScheduleTimePickerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

/** The schedule tests' steps: a guardian with children, the schedule row, a child's screens. */
final class ScheduleSteps {
    /** Mon, Tue, Thu, Fri 08:00–15:00 and Wednesday absent, as the app sends weekdays. */
    static final String WEEKDAYS = "[" + day(1, "08:00", "15:00") + "," + day(2, "08:00", "15:00") + ","
            + "{\"weekday\":\"3\",\"childPresence\":{\"type\":\"absent\"}}," + day(4, "08:00", "15:00") + "," + day(5, "08:00", "15:00") + "]";

    private ScheduleSteps() {}

    static String day(int weekday, String start, String end) {
        return "{\"weekday\":\"" + weekday + "\",\"childPresence\":{\"type\":\"scheduled\",\"startTime\":\"" + start + "\",\"endTime\":\"" + end + "\"}}";
    }

    /**
     * A new user, logged in, guardian of the children (ids of the stand-in's data.json), whose
     * schedules start afresh.
     */
    static ParseUser guardian(String first, String... children) throws Exception {
        for (String child : children) LocalServers.stub("DELETE", "/stub/schedule/v1/children/" + child, null);
        ParseUser user = LocalServers.signUp(first, "Berg");
        LocalServers.stub("PUT", "/stub/schools/v1/guardians/" + user.getObjectId(),
                "{\"children\":[\"" + String.join("\",\"", children) + "\"]}");
        return user;
    }

    /**
     * Another user, signed up on Parse's REST API (the app's user stays logged in) and made a
     * guardian of the child or, given a school, staff there; answers its {objectId, session token}.
     */
    static String[] otherUser(String name, String child, String school) throws Exception {
        String email = "other." + System.nanoTime() + "@example.com";
        String id = new org.json.JSONObject(LocalServers.parse("POST", "/users", "{\"username\":\"" + email + "\",\"email\":\"" + email
                + "\",\"password\":\"password-1\",\"name\":\"" + name + "\"}")).getString("objectId");
        if (school == null) LocalServers.stub("PUT", "/stub/schools/v1/guardians/" + id, "{\"children\":[\"" + child + "\"]}");
        else LocalServers.stub("PUT", "/stub/schools/v1/staff/" + id, "{\"school\":\"" + school + "\"}");
        String token = new org.json.JSONObject(LocalServers.parse("GET", "/login?username=" + email + "&password=password-1", null)).getString("sessionToken");
        return new String[] {id, token};
    }

    /** Writes a message about the child on the date, as the user of the session token. */
    static void message(String sessionToken, String child, LocalDate date, String text) throws Exception {
        LocalServers.api(sessionToken, "PATCH", "/api/schedule/v1/children/" + child + "/dates/" + date + "/messages", "{\"data\":{\"attributes\":{\"message\":\"" + text + "\"}}}");
    }

    /** The last push the stand-in recorded, as JSON. */
    static org.json.JSONObject lastPush() throws Exception {
        List<String> pushes = java.nio.file.Files.readAllLines(LocalServers.runDir().toPath().resolve("push.jsonl"));
        return new org.json.JSONObject(pushes.get(pushes.size() - 1));
    }

    /** The tap on a push (its view and link) opens the main screen, which opens the push's target. */
    static Activity tapPush(org.json.JSONObject push) throws Exception {
        android.content.Intent tap = new android.content.Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), MainActivity.class)
                .putExtra("view", push.getJSONObject("alert").getString("view")).putExtra("link", push.getJSONObject("alert").getString("link"));
        return Screens.next(org.robolectric.Robolectric.buildActivity(MainActivity.class, tap).setup().get());
    }

    /** A base schedule of the child from the date on, open-ended, with {@link #WEEKDAYS}. */
    static void baseSchedule(ParseUser user, String child, LocalDate from) throws Exception {
        schedule(user.getSessionToken(), child, "base", "\"startDate\":\"" + from + "\",\"weekdays\":" + WEEKDAYS);
    }

    /** Posts a schedule ("base" or "deviation") of the child with the attributes (JSON members). */
    static String schedule(String sessionToken, String child, String kind, String attributes) throws Exception {
        return LocalServers.api(sessionToken, "POST", "/api/schedule/v1/children/" + child + "/" + kind + "-schedules",
                "{\"data\":{\"type\":\"schedule." + kind + "-schedules\",\"attributes\":{" + attributes + "}}}");
    }

    /** The next school day (Monday to Friday) from tomorrow on. */
    static LocalDate nextSchoolDay() {
        LocalDate day = LocalDate.now().plusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) day = day.plusDays(1);
        return day;
    }

    /** From Splash to the child picker: the groups tab's schedule row, once the settings show it. */
    static ScheduleChildPickerActivity openPicker() throws Exception {
        Activity main = Screens.startApp();
        Screens.click(main, R.id.tab_hashtags);
        ListView list = main.findViewById(R.id.hashtag_list);
        Looping.until(() -> row(list) >= 0);
        int position = row(list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return Screens.next(main, ScheduleChildPickerActivity.class);
    }

    private static int row(ListView list) {
        HashtagListAdapter adapter = (HashtagListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i).type == 1) return i;
        }
        return -1;
    }

    /** From Splash to the schedule list of the child's overview (its edit row). */
    static ScheduleListActivity openList(String child) throws Exception {
        ScheduleChildScheduleActivity overview = pick(openPicker(), child);
        Screens.click(laidOut(overview, R.id.recyclerView).getChildAt(0));
        return Screens.next(overview, ScheduleListActivity.class);
    }

    /** Taps the list's row with the text and returns the create screen it opens. */
    static CreateScheduleActivity openCreate(ScheduleListActivity list, String row) throws Exception {
        Screens.click(rowWithText(list, R.id.recyclerView, row));
        return Screens.next(list, CreateScheduleActivity.class);
    }

    /** Taps Done on the create screen and, once saved, hands the result back to the list. */
    static void done(CreateScheduleActivity create, Activity list) throws Exception {
        Screens.click(create.findViewById(R.id.toolbar).findViewById(R.id.doneTextView));
        Looping.until(create::isFinishing);
        Screens.returnResult(create, list);
    }

    /** Picks the child by name and returns its overview once loaded. */
    static ScheduleChildScheduleActivity pick(ScheduleChildPickerActivity picker, String name) throws Exception {
        Screens.click(rowWithText(picker, R.id.recyclerView, name));
        return Screens.next(picker, ScheduleChildScheduleActivity.class);
    }

    /** Taps Edit on the overview's row of the date and returns the date's screen once loaded. */
    static ScheduleDateActivity openDate(ScheduleChildScheduleActivity overview, LocalDate date) throws Exception {
        Screens.click(rowWithText(overview, R.id.recyclerView, String.format("%02d", date.getDayOfMonth())).findViewById(R.id.editButton));
        return Screens.next(overview, ScheduleDateActivity.class);
    }

    /**
     * Taps the row (of a date's or a weekday's screen) that opens the time picker, sets the time
     * there (minutes in quarters) and saves it; answers the picker, finished or showing why not.
     */
    static ScheduleTimePickerActivity pickTime(Activity screen, int row, int hour, int quarter) throws Exception {
        Screens.click(laidOut(screen, R.id.recyclerView).getChildAt(row));
        ScheduleTimePickerActivity picker = Screens.next(screen, ScheduleTimePickerActivity.class);
        ((NumberPicker) picker.findViewById(R.id.hoursPicker)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.minutesPicker)).setValue(quarter);
        Screens.click(picker.findViewById(R.id.toolbar).findViewById(R.id.saveButton));
        if (picker.isFinishing()) Screens.returnResult(picker, screen);
        return picker;
    }

    /**
     * On the create screen, taps the weekday's row and gives the day these whole hours (or, with
     * a negative start, absence) and the message, if any; the day's screen is saved and handed back.
     */
    static void setWeekday(Activity create, int row, int startHour, int endHour, String message) throws Exception {
        View weekday = laidOut(create, R.id.scheduleCreateRecyclerView).getChildAt(row);
        for (int id : new int[] {R.id.unsetLayout, R.id.absentLayout, R.id.setLayout}) {
            if (weekday.findViewById(id).getVisibility() == View.VISIBLE) Screens.click(weekday.findViewById(id));
        }
        ScheduleDayActivity day = Screens.next(create, ScheduleDayActivity.class);
        if (startHour < 0) {
            Screens.click(laidOut(day, R.id.recyclerView).getChildAt(0).findViewById(R.id.absenceSwitch));
        } else {
            pickTime(day, 1, startHour, 0);
            pickTime(day, 2, endHour, 0);
        }
        if (message != null) {
            Screens.click(laidOut(day, R.id.recyclerView).getChildAt(3).findViewById(R.id.dayMessageImageView));
            Activity write = Screens.next(day, ScheduleDayMessageActivity.class);
            ((EditText) write.findViewById(R.id.createMessageEditText)).setText(message);
            Screens.click(write.findViewById(R.id.createMessageToolbar).findViewById(R.id.saveButton));
            later(300);
            Screens.returnResult(write, day);
        }
        Screens.click(day, R.id.saveButton);
        Screens.returnResult(day, create);
    }

    /** On the create screen, taps the date row's button, picks the date and saves it. */
    static void pickDate(Activity create, int row, LocalDate date) throws Exception {
        Screens.click(laidOut(create, R.id.scheduleCreateRecyclerView).getChildAt(row).findViewById(R.id.scheduleCreateRVDateButton));
        Activity picker = Screens.next(create, ScheduleDatePickerActivity.class);
        ((DatePicker) picker.findViewById(R.id.scheduleDatePicker)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        Screens.click(picker.findViewById(R.id.toolbar).findViewById(R.id.saveButton));
        Screens.returnResult(picker, create);
    }

    /** Taps the button (e.g. DialogInterface.BUTTON_POSITIVE) of the dialog shown last. */
    static void answerDialog(int button) throws Exception {
        Screens.click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets the main looper run what the screen posted for later (e.g. a save after the keyboard hides). */
    static void later(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Looping.until(() -> true);
    }

    /** The recycler view laid out on a tall screen, so that all its rows are there. */
    static RecyclerView laidOut(Activity screen, int id) throws Exception {
        RecyclerView list = screen.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        Looping.until(() -> true);
        return list;
    }

    /** The row of the list that shows the text (in any of its text views). */
    static View rowWithText(Activity screen, int id, String text) throws Exception {
        RecyclerView list = laidOut(screen, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /** The texts of the visible text views under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The text of the toast the app showed last. */
    static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
