/*
 * Writes a storyline for two picked photos and then edits it, checking the text on the library's
 * display, on both Photo rows and in the home feed. The private storyline helper taps the display
 * to open the editor, sets its field and taps OK. The second call builds its text from what the
 * field still holds. The post then goes to the only group through the usual next, target and next
 * taps.
 */
package com.sybevex.android.ui.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The storyline of a story is written, then edited, in the library; every photo of the post
 * carries it and the feed shows it above the story.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorylineTest {

    /** Opens the storyline editor from the library, types the text and taps OK. */
    private static void storyline(LibraryActivity library, String text) throws Exception {
        // The editor's field and OK button are found through the library, so the editor lives in
        // the library's own view tree.
        Screens.click(library, R.id.storyline_display);
        ((EditText) library.findViewById(R.id.text_input)).setText(text);
        Screens.click(library, R.id.toolbar_ok);
    }

    @Test
    public void writesAndEditsTheStorylineOfAStory() throws Exception {
        ParseUser me = LocalServers.signUp("Ida", "Strand");
        String groupId = NewPosts.group("Klass 8G", me);
        NewPosts.phone();
        NewPosts.photo("shells", Color.YELLOW, 320, 240);
        NewPosts.photo("waves", Color.CYAN, 320, 240);
        MainActivity main = (MainActivity) Screens.startApp();
        LibraryActivity library = NewPosts.library(main);
        // Two cells are picked, so the post has a head and one story photo, and both must carry
        // the storyline.
        NewPosts.pick(library, 1);
        NewPosts.pick(library, 0);

        storyline(library, "Första dagen");
        TextView display = library.findViewById(R.id.storyline_display);
        assertEquals("Första dagen", display.getText().toString());
        // The argument is read before the helper reopens the editor. It takes the text the field
        // kept from the first edit, and appending gives the full line checked from here on.
        storyline(library, ((EditText) library.findViewById(R.id.text_input)).getText() + " på stranden");
        assertEquals("Första dagen på stranden", display.getText().toString());

        Screens.click(library, R.id.next_button);
        NewPosts.target(library, "Klass 8G");
        Screens.click(library, R.id.next_button);

        JSONObject post = NewPosts.await(() -> NewPosts.post(me, groupId));
        assertEquals("Första dagen på stranden", post.getString("storyline"));
        // The story photo is read back by its objectId to show that the storyline is stored on it
        // too, not only on the head.
        String storyId = post.getJSONArray("story").getJSONObject(0).getString("objectId");
        assertEquals("Första dagen på stranden", NewPosts.rows("Photo", "{\"objectId\":\"" + storyId + "\"}").getJSONObject(0).getString("storyline"));
        NewPosts.await(() -> NewPosts.feedShows(main, post.getString("objectId")) ? main : null);
        // The first row of the laid-out feed shows the storyline in its own view, above the story.
        TextView shown = NewPosts.feed(main).getChildAt(0).findViewById(R.id.hashtag_item_storyline);
        assertEquals("Första dagen på stranden", shown.getText().toString());
    }
}
