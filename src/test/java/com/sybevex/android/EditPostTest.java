/*
 * Drives the main feed through adding photos to a post, editing a story and deleting posts in
 * three ways. Each step checks the intents the feed starts and what the local Parse server still
 * holds. Server data is seeded first, then the app starts. Each step waits on the feed's row
 * count, which falls from four to one as posts go. The two static helpers read a row's caption and
 * run the more-menu delete with its confirmation, so later steps reuse positions as rows move up.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.camera.LibraryActivity;
import com.sybevex.android.ui.camera.LibraryThumbnailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Deleting a post (its author, a group admin, a draft) and editing a post or adding photos
 * to it, which opens the library with the post's photos.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPostTest {

    @Before
    public void setUp() {
        // Runs before each test so that every test begins from the state Posts.freshProcess sets
        // rather than one left by an earlier test.
        Posts.freshProcess();
    }

    static String caption(RecyclerView feed, int position) throws Exception {
        // Reads the caption view of the row now at that position, so the caller must pass the
        // index the row has after any earlier removals.
        return Posts.text(Posts.row(feed, position), R.id.hashtag_item_caption_story);
    }

    /**
     * Deletes through the row's more button: picks the delete item by its label from the app's
     * strings, then confirms with the positive button.
     */
    static void deleteByMore(MainActivity main, RecyclerView feed, int position) throws Exception {
        Screens.click(Posts.row(feed, position).findViewById(R.id.btn_more));
        Posts.choose(main.getString(R.string.dialog_delete));
        Posts.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void deleteEditAndAddPhotosToPosts() throws Exception {
        ParseUser me = LocalServers.signUp("Nora", "Oja");
        String friend = Posts.otherUser("Otto", "Pil");
        String mine = Posts.group("Min klass", me.getObjectId(), friend);
        String admins = Posts.group("Idrott", friend, me.getObjectId());
        LocalServers.parse("PUT", "/classes/Hashtag/" + admins, "{\"admins\":[" + Posts.user(me.getObjectId()) + "]}");
        String draftGroup = Posts.group("\u2009Utkast", me.getObjectId());
        String draft = Posts.photo(me.getObjectId(), draftGroup, "{\"comment\":\"unsent\"}");
        String theirs = Posts.photo(friend, admins, "{\"comment\":\"theirs\"}");
        // Later steps expect this story to show two photos in the library and to have a first
        // inner photo that is deleted along with it.
        String story = Posts.story(me.getObjectId(), mine, 1, "{\"comment\":\"my story\",\"storyline\":\"Trip\"}");
        String single = Posts.photo(me.getObjectId(), mine, "{\"comment\":\"my post\"}");

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        // Four rows: my single post, made last, at the top, then the story, the friend's post and
        // the draft.
        Looping.until(() -> feed.getAdapter().getItemCount() == 4);
        assertEquals("my post", caption(feed, 0));

        // Add photos to my post: the library opens with it
        Screens.click(Posts.row(feed, 0).findViewById(R.id.btn_add));
        Intent add = Screens.nextIntent();
        assertEquals(LibraryActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(LibraryActivity.PostType.ADD.ordinal(), add.getIntExtra("postType", -1));
        // The post to add to reaches the library through the static existingStory list rather than
        // an intent extra, so the test reads it there.
        assertEquals(single, LibraryThumbnailFragment.existingStory.get(0).getObjectId());

        // Edit my story: the library with its two photos, storyline and group
        Screens.click(Posts.row(feed, 1).findViewById(R.id.btn_more));
        Posts.choose(main.getString(R.string.dialog_edit));
        Intent edit = Screens.nextIntent();
        assertEquals(LibraryActivity.PostType.EDIT.ordinal(), edit.getIntExtra("postType", -1));
        assertEquals("Trip", edit.getStringExtra("storyline"));
        assertEquals(2, LibraryThumbnailFragment.existingStory.size());
        assertEquals(story, LibraryThumbnailFragment.existingStory.get(0).getObjectId());
        // existingStory lists both photos, headed by the story object, while the preselected extra
        // carries a single entry.
        assertEquals(1, ((ArrayList<?>) edit.getSerializableExtra("preselected")).size());

        // Delete my story: both its photos go
        String inStory = Posts.get("Photo", story).getJSONArray("story").getJSONObject(0).getString("objectId");
        deleteByMore(main, feed, 1);
        // Polls until neither id is found; $in matches either the story or its inner photo.
        Posts.eventually(() -> Posts.find("Photo", "{\"objectId\":{\"$in\":[\"" + story + "\",\"" + inStory + "\"]}}").length() == 0);
        Looping.until(() -> feed.getAdapter().getItemCount() == 3);

        // As the group's admin, delete another member's post
        assertEquals("theirs", caption(feed, 1));
        deleteByMore(main, feed, 1);
        Posts.eventually(() -> Posts.find("Photo", "{\"objectId\":\"" + theirs + "\"}").length() == 0);
        Looping.until(() -> feed.getAdapter().getItemCount() == 2);

        // A draft: deleted from its own row, no confirmation
        View draftRow = Posts.row(feed, 1);
        assertTrue(Posts.texts(draftRow).contains("unsent"));
        // Unlike the other deletes, no dialog is answered here; the draft row's own button deletes
        // the draft at once.
        Screens.click(draftRow.findViewById(R.id.draft_delete_button));
        Posts.eventually(() -> Posts.find("Photo", "{\"objectId\":\"" + draft + "\"}").length() == 0);
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);
    }
}
