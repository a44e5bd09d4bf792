/*
 * Exercises commenting on a friend's photo post in Robolectric, from the feed row, the comments
 * screen and the image preview. Each test signs a user up, makes a friend, a group holding both
 * and a photo by the friend through Posts and LocalServers, starts the app and waits for the feed
 * to show that one post. What the backend stored is read back with Posts.find or Posts.get inside
 * Posts.eventually, while view state is awaited with Looping.until. The tests cover a saved
 * comment shown and deleted, a comment refused after the post is gone, and a preview comment kept
 * after the preview is destroyed.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.photo.CommentActivity;
import com.sybevex.android.ui.photo.ImagePreviewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A comment written in the feed goes to the backend, which keeps it as the post's Parse
 * comment; the comments screen lists it and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    @Before
    public void setUp() {
        Posts.freshProcess();
    }

    /** Types the comment into the row's field and taps send. */
    static void comment(View row, String text) throws Exception {
        // Focus comes first: the send button is asserted visible after focus and before any text
        // is typed.
        EditText field = row.findViewById(R.id.comment_field);
        field.requestFocus();
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_send_comment).getVisibility());
        field.setText(text);
        Screens.click(row.findViewById(R.id.btn_send_comment));
    }

    @Test
    public void commentInTheFeedThenViewAndDeleteIt() throws Exception {
        ParseUser me = LocalServers.signUp("Yngve", "Lind");
        String friend = Posts.otherUser("Zara", "Nord");
        String group = Posts.group("Kören", friend, me.getObjectId());
        // The photo's caption JSON becomes the first entry of the comments screen below, ahead of
        // the comment.
        String photo = Posts.photo(friend, group, "{\"comment\":\"our concert\"}");

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);
        comment(Posts.row(feed, 0), "Bravo!");

        // The query matches Activities rows of type comment that point at this photo;
        // Posts.pointer builds the pointer object for it.
        String where = "{\"photo\":" + Posts.pointer("Photo", photo) + ",\"type\":\"comment\"}";
        // The feed saves the comment through the backend, so the test polls until exactly one
        // matching row exists.
        Posts.eventually(() -> Posts.find("Activities", where).length() == 1);
        JSONObject saved = Posts.find("Activities", where).getJSONObject(0);
        assertEquals("Bravo!", saved.getString("content"));
        // The comment is from the signed-up user and addressed to the photo's author, who is the
        // friend.
        assertEquals(me.getObjectId(), saved.getJSONObject("fromUser").getString("objectId"));
        assertEquals(friend, saved.getJSONArray("toUsers").getJSONObject(0).getString("objectId"));
        // The feed row shows the user's own comment prefixed with "You".
        Posts.eventually(() -> Posts.texts(Posts.row(feed, 0).findViewById(R.id.hashtag_item_comments_holder)).contains("You Bravo!"));
        // A successful send clears the field.
        assertFalse(((EditText) Posts.row(feed, 0).findViewById(R.id.comment_field)).getText().length() > 0);

        // More, Comments: the caption and the comment; a long press shows delete
        Screens.click(Posts.row(feed, 0).findViewById(R.id.btn_more));
        // The More dialog is answered by picking its edit-comments item by text.
        Posts.choose(main.getString(R.string.dialog_edit_comments));
        CommentActivity comments = Screens.next(main, CommentActivity.class);
        ListView list = comments.findViewById(R.id.comments_list);
        // Two entries: the caption and the one comment.
        Looping.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        Posts.layout(list);
        // The list is laid out so getChildAt returns row views for the reads below.
        assertTrue(Posts.texts(list.getChildAt(0)).contains("our concert"));
        assertTrue(Posts.texts(list.getChildAt(1)).contains("Bravo!"));
        // The long press is called on the listener directly, with position 1 and id 1 for the
        // comment row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        Looping.until(() -> true);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.comment_delete_holder).getVisibility());
        Screens.click(list.getChildAt(1).findViewById(R.id.comment_delete));
        // The positive button confirms the delete dialog.
        Posts.press(DialogInterface.BUTTON_POSITIVE);

        // Deleting removes the Activities row, leaves only the caption on screen, and empties the
        // photo's comments array.
        Posts.eventually(() -> Posts.find("Activities", where).length() == 0);
        Looping.until(() -> list.getAdapter().getCount() == 1);
        Posts.eventually(() -> Posts.get("Photo", photo).getJSONArray("comments").length() == 0);
    }

    @Test
    public void aRefusedCommentGivesTheControlsBack() throws Exception {
        ParseUser me = LocalServers.signUp("Aron", "Ros");
        String friend = Posts.otherUser("Bea", "Tall");
        String group = Posts.group("Laget", friend, me.getObjectId());
        // No caption this time, so the post has no first comment entry.
        String photo = Posts.photo(friend, group, null);

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);
        View row = Posts.row(feed, 0);
        Screens.click(row.findViewById(R.id.hashtag_item_img_single_post));
        ImagePreviewActivity preview = Screens.next(main, ImagePreviewActivity.class);
        View page = ImagePreviewTest.page(preview);

        // The author deletes the post meanwhile: the backend refuses both comments
        LocalServers.parse("DELETE", "/classes/Photo/" + photo, null);
        // Clearing the toast record makes the wait below end only on the toast from this attempt.
        ShadowToast.reset();
        comment(row, "Too late");
        Looping.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the refusal the field is enabled again, its progress is hidden and the like button
        // is back.
        assertTrue(row.findViewById(R.id.comment_field).isEnabled());
        assertEquals(View.GONE, row.findViewById(R.id.comment_progress).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_like).getVisibility());

        ShadowToast.reset();
        // The preview page has its own field, send button and progress view, checked the same way.
        EditText field = page.findViewById(R.id.comment_field);
        field.requestFocus();
        field.setText("Also late");
        Screens.click(page.findViewById(R.id.comment_send));
        Looping.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(field.isEnabled());
        assertTrue(page.findViewById(R.id.comment_send).isEnabled());
        assertEquals(View.GONE, page.findViewById(R.id.comment_progress).getVisibility());
    }

    @Test
    public void aCommentSentFromThePreviewIsKeptWhenThePreviewIsLeftMeanwhile() throws Exception {
        ParseUser me = LocalServers.signUp("Aron", "Ros");
        String friend = Posts.otherUser("Bea", "Tall");
        String photo = Posts.photo(friend, Posts.group("Laget", friend, me.getObjectId()), null);

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);
        Screens.click(Posts.row(feed, 0).findViewById(R.id.hashtag_item_img_single_post));
        // The preview is built from the intent the feed fired, rather than taken with
        // Screens.next, so the test holds its ActivityController and can end its lifecycle.
        ActivityController<ImagePreviewActivity> preview = Robolectric.buildActivity(ImagePreviewActivity.class, Screens.nextIntent()).setup();
        View page = ImagePreviewTest.page(preview.get());

        // Send, then back out of the preview before the backend answers
        EditText field = page.findViewById(R.id.comment_field);
        field.requestFocus();
        field.setText("Bra match!");
        // performClick sends at once, and the destroy right after comes before the backend
        // answers.
        page.findViewById(R.id.comment_send).performClick();
        preview.pause().stop().destroy();
        // The field is still cleared after the preview is destroyed.
        Looping.until(() -> field.getText().length() == 0);
        Posts.eventually(() -> Posts.get("Photo", photo).optJSONArray("comments") != null);
        // Exactly one comment is stored, so leaving the preview neither drops the send nor repeats
        // it.
        assertEquals(1, Posts.get("Photo", photo).getJSONArray("comments").length());
    }
}
