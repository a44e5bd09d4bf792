/*
 * Drives the create-group screen from the groups tab through its checks and then its save. An
 * empty name and a name already in the list each set an error on the name field, and neither
 * closes the screen. A valid name and description are saved, and the stored Hashtag is then
 * queried on Parse by name and creator. The create screen's result is passed back to the main
 * screen, which opens the new group and adds it to the list below the existing one.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.hashtags.HashtagCreateActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the groups tab's new-group button, create a group: an empty name and a name already in
 * the list are refused with the screen's errors; the new group is stored on Parse, opens in its
 * group screen and shows in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class HashtagCreateTest {

    @Test
    public void createsAGroupThatOpensAndShowsInTheList() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        // Birds is created before the list loads, so the second attempt below runs into the
        // duplicate-name check.
        Groups.group("Birds", me);
        MainActivity main = Groups.groupsTab();
        Groups.rowOf(main, "Birds");

        ListView list = main.findViewById(R.id.hashtag_list);
        // The new-group button sits inside the "Your groups" header row, not in the toolbar.
        Screens.click(Groups.row(list, Groups.rowOf(main, "Your groups")).findViewById(R.id.new_group_button));
        HashtagCreateActivity create = Screens.next(main, HashtagCreateActivity.class);
        EditText name = create.findViewById(R.id.hashtag_create_hashtag);

        // No name has been typed yet, so this first tap runs into the empty-name check.
        Screens.click(create, R.id.hashtag_create_create);
        assertEquals(create.getString(R.string.error_hashtag_empty), name.getError().toString());
        name.setText("Birds");
        Screens.click(create, R.id.hashtag_create_create);
        assertEquals(create.getString(R.string.error_hashtag_exists), name.getError().toString());

        name.setText("Owls");
        ((EditText) create.findViewById(R.id.hashtag_create_description)).setText("Night birds");
        Screens.click(create, R.id.hashtag_create_create);
        Looping.until(create::isFinishing);
        // The query matches both the name and the creator pointer, so a count of exactly 1 shows
        // that one tap made one group.
        JSONArray stored = Groups.find("Hashtag", "{\"name\":\"Owls\",\"createdBy\":" + Groups.pointer("_User", me) + "}");
        assertEquals(1, stored.length());
        assertEquals("Night birds", stored.getJSONObject(0).getString("introText"));

        // The new group opens only after the create screen's result reaches the main screen.
        Screens.returnResult(create, main);
        HashtagActivity group = Screens.next(main, HashtagActivity.class);
        Groups.assertText("Owls", group.findViewById(R.id.toolbar_title));
        assertTrue(Groups.rowOf(main, "Owls") > Groups.rowOf(main, "Birds"));
    }
}
