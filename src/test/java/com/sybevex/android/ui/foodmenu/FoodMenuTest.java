package com.sybevex.android.ui.foodmenu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.calendar.CalendarRuns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A guardian of children at two schools opens the food menu from the groups tab, picks the
 * other school and steps to the next weeks; a week that lacks the picked school shows the first.
 * A user with no school gets an empty week.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // a tall screen, so that every day of the week shows
public class FoodMenuTest {

    private String token;

    /** The backend's week (its menu.weekly-menu resource) at a path, as the user gets it. */
    private JSONObject week(String path) throws Exception {
        String answer = CalendarRuns.call(token, "GET", path, null);
        return new JSONObject(answer.substring(4)).getJSONObject("data");
    }

    private static List<String> dishes(JSONObject week, String school) throws Exception {
        List<String> dishes = new ArrayList<>();
        JSONArray schools = week.getJSONObject("attributes").getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            if (!schools.getJSONObject(i).getString("schoolName").equals(school)) continue;
            JSONArray menu = schools.getJSONObject(i).getJSONArray("menu");
            for (int d = 0; d < menu.length(); d++) dishes.add(menu.getJSONObject(d).getString("item"));
        }
        return dishes;
    }

    private static void shows(View list, List<String> dishes) throws Exception {
        Looping.until(() -> CalendarRuns.column(list, R.id.foodMenuContentTextView).equals(dishes));
    }

    @Test
    public void showsTheMenuBySchoolAndWeek() throws Exception {
        ParseUser parent = LocalServers.signUp("Maja", "Holm");
        token = parent.getSessionToken();
        CalendarRuns.guardianOf(parent.getObjectId(), "ella", "alva");

        FoodMenuActivity menu = (FoodMenuActivity) CalendarRuns.openRow(Screens.startApp(), 3);
        View list = menu.findViewById(R.id.recycler);
        JSONObject thisWeek = week("/api/menu/v1/menu");
        assertEquals(dishes(thisWeek, "Birch School"), CalendarRuns.column(list, R.id.foodMenuContentTextView));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.prevWeekButton).getVisibility());
        Spinner schools = menu.findViewById(R.id.schoolPickerSpinner);
        assertEquals(2, schools.getCount());
        assertEquals("Oak School", schools.getItemAtPosition(1));

        schools.setSelection(1);
        shows(list, dishes(thisWeek, "Oak School"));

        Screens.click(menu, R.id.nextWeekButton);
        JSONObject nextWeek = week(thisWeek.getJSONObject("links").getString("next"));
        shows(list, dishes(nextWeek, "Oak School"));

        // Oak's kitchen has published one week ahead, Birch's two: the last week has Birch alone.
        Screens.click(menu, R.id.nextWeekButton);
        JSONObject lastWeek = week(nextWeek.getJSONObject("links").getString("next"));
        shows(list, dishes(lastWeek, "Birch School"));
        assertEquals(1, ((Spinner) menu.findViewById(R.id.schoolPickerSpinner)).getCount());
        assertEquals(View.GONE, menu.findViewById(R.id.nextWeekButton).getVisibility());
    }

    @Test
    public void aUserWithoutASchoolSeesNoDays() throws Exception {
        LocalServers.signUp("Tove", "Ek"); // no children, no school: the menu module all the same

        Activity main = Screens.startApp();
        CalendarRuns.tapFeatureRow(main, 3);
        // The app is left while the menu loads: its state is saved before the answer comes.
        new Instrumentation().callActivityOnSaveInstanceState(main, new Bundle());
        FoodMenuActivity menu = (FoodMenuActivity) Screens.next(main);
        assertEquals(0, ((Spinner) menu.findViewById(R.id.schoolPickerSpinner)).getCount());
        assertEquals(0, CalendarRuns.column(menu.findViewById(R.id.recycler), R.id.foodMenuContentTextView).size());
        assertEquals(View.GONE, menu.findViewById(R.id.nextWeekButton).getVisibility());
    }
}
