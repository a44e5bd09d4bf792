package com.sybevex.android.ui.calendar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.extra.adapter.HashtagListAdapter;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * What the calendar and food menu tests share: the staff and guardians of the schools in
 * stubs/backend/data.json, another user's calls to the backend stand-in (as their own device
 * makes them), opening a feature row of the groups tab as a user taps it, and the texts a screen
 * shows.
 */
public final class CalendarRuns {
    private CalendarRuns() {}

    /**
     * Another user, signed up on Parse as their own device does (the app's current user stays as
     * it is): answers {objectId, sessionToken}.
     */
    public static String[] otherUser(String name) throws Exception {
        String username = name.toLowerCase().replace(' ', '.') + "." + System.nanoTime();
        LocalServers.parse("POST", "/users", "{\"username\":\"" + username + "\",\"password\":\"password-1\",\"name\":\"" + name + "\"}");
        org.json.JSONObject user = new org.json.JSONObject(LocalServers.parse("POST", "/login", "{\"username\":\"" + username + "\",\"password\":\"password-1\"}"));
        return new String[] {user.getString("objectId"), user.getString("sessionToken")};
    }

    public static void guardianOf(String userId, String... children) throws Exception {
        LocalServers.stub("PUT", "/stub/schools/v1/guardians/" + userId,
                "{\"children\":[\"" + String.join("\",\"", children) + "\"]}");
    }

    public static void staffAt(String userId, String school) throws Exception {
        LocalServers.stub("PUT", "/stub/schools/v1/staff/" + userId, "{\"school\":\"" + school + "\"}");
    }

    /** A call to the backend stand-in with a user's session token; answers the status and body. */
    public static String call(String sessionToken, String method, String path, String json) throws Exception {
        Request request = new Request.Builder()
                .url("https://backend.app.example" + path)
                .header("Authorization", "Bearer " + sessionToken)
                .method(method, json == null ? null : RequestBody.create(json, MediaType.parse("application/vnd.api+json")))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code() + " " + response.body().string();
        }
    }

    /** Another user's new event in the calendars, as their app posts it; answers its id. */
    public static String postEvent(String sessionToken, String title, String body, String date, String... calendars) throws Exception {
        StringBuilder data = new StringBuilder();
        for (String c : calendars) data.append(data.length() > 0 ? "," : "").append("{\"type\":\"calendar.calendars\",\"id\":\"").append(c).append("\"}");
        String answer = call(sessionToken, "POST", "/api/calendar/v1/events", "{\"data\":{\"type\":\"calendar.events\",\"attributes\":{\"title\":\""
                + title + "\",\"body\":\"" + body + "\",\"date\":\"" + date + "\"},\"relationships\":{\"calendars\":{\"data\":[" + data + "]}}}}");
        if (!answer.startsWith("201 ")) throw new AssertionError(answer);
        return new org.json.JSONObject(answer.substring(4)).getJSONObject("data").getString("id");
    }

    /** Deletes the upcoming events that a user (staff of a school) may delete, as their app does. */
    public static void clearEvents(String sessionToken) throws Exception {
        String answer = call(sessionToken, "GET", "/api/calendar/v1/events", null);
        org.json.JSONArray events = new org.json.JSONObject(answer.substring(4)).getJSONArray("data");
        for (int i = 0; i < events.length(); i++) {
            call(sessionToken, "DELETE", "/api/calendar/v1/events/" + events.getJSONObject(i).getString("id"), null);
        }
    }

    /** Taps the groups tab's row of a feature (a GroupListDataItem type) and returns the screen it opens. */
    public static Activity openRow(Activity main, int type) throws Exception {
        tapFeatureRow(main, type);
        return Screens.next(main);
    }

    /** Taps the groups tab's row of a feature (a GroupListDataItem type). */
    public static void tapFeatureRow(Activity main, int type) throws Exception {
        ListView list = main.findViewById(R.id.hashtag_list);
        Looping.until(() -> position(list, type) >= 0);
        int position = position(list, type);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static int position(ListView list, int type) {
        HashtagListAdapter adapter = (HashtagListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i).type == type) return i;
        }
        return -1;
    }

    /** Taps the row of a list that shows the text. */
    public static void tapRow(View list, String text) throws Exception {
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            if (texts(row).contains(text)) {
                Screens.click(row);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The alert of the last push the backend sent to a user (RUN_DIR/push.jsonl). */
    public static org.json.JSONObject lastPush(String userId) throws Exception {
        org.json.JSONObject alert = null;
        for (String line : java.nio.file.Files.readAllLines(new java.io.File(LocalServers.runDir(), "push.jsonl").toPath())) {
            org.json.JSONObject push = new org.json.JSONObject(line);
            if (push.getJSONArray("users").toString().contains("\"" + userId + "\"")) alert = push.getJSONObject("alert");
        }
        return alert;
    }

    /**
     * Pulls a pull-to-refresh layout down with a finger until it refreshes; its spinner animation,
     * which Robolectric doesn't draw, would then call the layout's listener: so does this.
     */
    public static void pullDown(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, y = 10, far = y + layout.getResources().getDisplayMetrics().density * 400;
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 10, android.view.MotionEvent.ACTION_MOVE, x, y + (far - y) * step / 10, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x, far, 0));
        if (!layout.isRefreshing()) throw new AssertionError("the pull did not start a refresh");
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A table of the backend stand-in's store (RUN_DIR/backend.json), e.g. calendarEvents. */
    public static org.json.JSONObject stored(String table) throws Exception {
        String json = new String(java.nio.file.Files.readAllBytes(new java.io.File(LocalServers.runDir(), "backend.json").toPath()), "UTF-8");
        return new org.json.JSONObject(json).optJSONObject(table);
    }

    /** The texts of the views with the id under a view (e.g. one per list row), in layout order. */
    public static List<String> column(View view, int id) {
        List<String> texts = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(column(((ViewGroup) view).getChildAt(i), id));
        }
        return texts;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        return Screens.texts(view);
    }
}
