/*
 * Builds tags in the Parse store. A school account gets a parent tag and its child tag. A teacher
 * gets a tag of their own and a parent field pointing at the school. After logging back in as the
 * teacher, the test waits until the app knows three post tags, picks a photo, opens the tag
 * chooser from the placeholder, ticks one school tag and the teacher's own tag, and posts. It
 * checks the tag chips in the library and that the post carries exactly the two ticked ids.
 */
package com.sybevex.android.ui.camera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.extra.model.SybevexUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Post tags chosen from the user's own tags and those of the user's parent account (with the
 * tags' parents); the post carries the chosen tags.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseTagsTest {

    /**
     * Creates a PostTag whose name and text are the same, pointing at parentId when one is given,
     * and answers the new objectId.
     */
    private static String tag(String name, String parentId) throws Exception {
        JSONObject tag = new JSONObject().put("name", name).put("text", name);
        if (parentId != null) tag.put("parent", NewPosts.pointer("PostTag", parentId));
        return new JSONObject(LocalServers.parse("POST", "/classes/PostTag", tag.toString())).getString("objectId");
    }

    /**
     * Sets the user's postTags to pointers to the given tags, together with any other fields
     * passed in, such as a parent pointer.
     */
    private static void giveTags(ParseUser user, JSONObject fields, String... tagIds) throws Exception {
        JSONArray tags = new JSONArray();
        for (String id : tagIds) tags.put(NewPosts.pointer("PostTag", id));
        LocalServers.parse("PUT", "/users/" + user.getObjectId(), fields.put("postTags", tags).toString());
    }

    /** Ticks the tag's box in the list of tags, the groups all expanded. */
    private static void tick(Activity choose, String name) throws Exception {
        // Every group is expanded and the list laid out at 1080 by 1920 before the search, since a
        // ListView only has child views for rows it has laid out.
        ExpandableListView list = choose.findViewById(R.id.listView);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) list.expandGroup(i);
        NewPosts.laidOut(list, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // The first row with a TextView showing the name has its CheckBox clicked.
            if (NewPosts.find(row, TextView.class, name) != null) {
                Screens.click(NewPosts.find(row, CheckBox.class, null));
                return;
            }
        }
        throw new AssertionError("no tag " + name);
    }

    @Test
    public void postsWithTheChosenTags() throws Exception {
        ParseUser school = LocalServers.signUp("Skolan", "Norr");
        String subjects = tag("Ämnen", null);
        String maths = tag("Matematik", subjects);
        giveTags(school, new JSONObject(), subjects, maths);
        ParseUser.logOut();
        ParseUser me = LocalServers.signUp("Jonas", "Berg");
        String trip = tag("Utflykt", null);
        // The teacher's parent pointer to the school is what brings the school's tags into the
        // teacher's list.
        giveTags(me, new JSONObject().put("parent", NewPosts.pointer("_User", school.getObjectId())), trip);
        ParseUser.logOut();
        // Logging in again as the teacher loads the user from the server, with the parent and
        // postTags fields just written through the REST calls.
        ParseUser.logIn(me.getUsername(), "password-1");
        String groupId = NewPosts.group("Klass 9H", me);
        NewPosts.phone();
        NewPosts.photo("map", Color.MAGENTA, 320, 240);

        MainActivity main = (MainActivity) Screens.startApp();
        // Three tags are expected: subjects and maths from the school, plus the teacher's trip.
        Looping.until(() -> SybevexUser.getPostTags().size() == 3);
        LibraryActivity library = NewPosts.library(main);
        NewPosts.pick(library, 0);
        // Tapping the placeholder opens the tag chooser.
        Screens.click(library, R.id.placeholder_view);
        Activity choose = Screens.next(library);
        tick(choose, "Matematik");
        tick(choose, "Utflykt");
        Screens.click(choose, R.id.saveButton);
        Screens.returnResult(choose, library);
        ViewGroup shown = library.findViewById(R.id.tag_view);
        // Two chips show, one for each ticked tag, and their container is visible.
        assertEquals(2, shown.getChildCount());
        assertEquals(View.VISIBLE, library.findViewById(R.id.tag_container).getVisibility());

        Screens.click(library, R.id.next_button);
        NewPosts.target(library, "Klass 9H");
        Screens.click(library, R.id.next_button);

        JSONArray tags = NewPosts.await(() -> NewPosts.post(me, groupId)).getJSONArray("tags");
        assertEquals(2, tags.length());
        // The ids are compared as sets, so the order of the tags in the post doesn't matter.
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < tags.length(); i++) ids.add(tags.getJSONObject(i).getString("objectId"));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(maths, trip)), ids);
    }
}
