/*
 * Writes two text posts from the library, deletes the second, and rewrites the first, then posts
 * what remains. The Parse row must keep the text, the accent colour and the original size. The
 * write helper opens the text screen and types into its dialog. It taps the right toolbar button
 * and returns the result to the library, answering the writing screen so its result intent can be
 * read. The test runs at xxhdpi density.
 */
package com.sybevex.android.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Text posts written in the library, one edited again and one deleted; the post keeps the
 * text, colour and size it was written with, on a phone of a high density, and shows in the feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class TextPostTest {

    /** Writes a text post from the library's text button and hands it back; answers its screen. */
    private static Activity write(LibraryActivity library, String text) throws Exception {
        Screens.click(library, R.id.toolbar_text_post);
        Activity writing = Screens.next(library);
        NewPosts.answerDialog(text);
        Screens.click(writing, R.id.toolbar_right);
        // returnResult delivers the writing screen's result to the library, which adds the text
        // post to its strip of picked thumbnails.
        Screens.returnResult(writing, library);
        return writing;
    }

    @Test
    public void writesEditsAndDeletesTextPosts() throws Exception {
        ParseUser me = LocalServers.signUp("Hanna", "Vik");
        String groupId = NewPosts.group("Klass 7F", me);
        NewPosts.phone();
        MainActivity main = (MainActivity) Screens.startApp();
        LibraryActivity library = NewPosts.library(main);

        // The size is taken from the first post's result intent, before any edit. The last check
        // therefore shows that rewriting the text keeps the size the post was first written with.
        String size = shadowOf(write(library, "Utflykt imorgon!")).getResultIntent().getStringExtra("textPostSize");
        write(library, "Fel");
        // Thumbnail 1 is the second post, Fel. Its editor's DELETE button removes it, so after the
        // later rewrite of thumbnail 0 one thumbnail remains.
        Activity delete = NewPosts.editPicked(library, 1);
        Screens.click(NewPosts.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "DELETE"));
        Screens.returnResult(delete, library);
        Activity edit = NewPosts.editPicked(library, 0);
        NewPosts.answerDialog("Utflykt på fredag!");
        Screens.click(edit, R.id.toolbar_right);
        Screens.returnResult(edit, library);
        assertEquals(1, ((LinearLayout) library.findViewById(R.id.thumbs_container)).getChildCount());

        Screens.click(library, R.id.next_button);
        NewPosts.target(library, "Klass 7F");
        Screens.click(library, R.id.next_button);

        JSONObject post = NewPosts.await(() -> NewPosts.post(me, groupId));
        assertEquals("text_post", post.getString("mediaType"));
        assertEquals("Utflykt på fredag!", post.getString("textPostString"));
        // The colour is stored as six uppercase hex digits with the alpha masked off. For example,
        // 0xFF2196F3 would become 2196F3.
        assertEquals(String.format("%06X", library.getColor(R.color.accent) & 0xFFFFFF), post.getString("textPostColor"));
        assertEquals(size, post.getString("textPostSize"));
        NewPosts.await(() -> NewPosts.feedShows(main, post.getString("objectId")) ? main : null);
    }
}
