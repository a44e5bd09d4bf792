/*
 * Checks the author's view of who has seen a post. The author and two members share a group, and
 * only the reader's feed is recorded as having served the photo. The seen button on the author's
 * feed row opens PostSeenActivity, whose list first names the reader and, after the not-seen
 * button, only the other member. names flattens the list into one string for each check.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.feed.post.seen.PostSeenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Who has seen a post: the members of its groups whose feed held it, and those whose did not.
 */
@RunWith(RobolectricTestRunner.class)
public class PostSeenTest {

    @Before
    public void setUp() {
        Posts.freshProcess();
    }

    /**
     * Lays the list out first so each position has a view holder, then joins the row names, each
     * followed by ';', so one row "Fia Hed" gives "Fia Hed;".
     */
    static String names(RecyclerView list) {
        Posts.layout(list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.append(Posts.text(list.findViewHolderForAdapterPosition(i).itemView, R.id.postSeenUserTextView)).append(';');
        }
        return names.toString();
    }

    @Test
    public void whoHasSeenMyPost() throws Exception {
        ParseUser me = LocalServers.signUp("Ebba", "Gran");
        String reader = Posts.otherUser("Fia", "Hed");
        String other = Posts.otherUser("Gun", "Is");
        String group = Posts.group("Scouterna", me.getObjectId(), reader, other);
        Posts.photo(me.getObjectId(), group, "{\"comment\":\"camp\"}");
        Posts.feedServedTo(reader);

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);
        View seen = Posts.row(feed, 0).findViewById(R.id.seenButtonSingle);
        assertEquals(View.VISIBLE, seen.getVisibility());
        Screens.click(seen);

        PostSeenActivity list = Screens.next(main, PostSeenActivity.class);
        RecyclerView users = list.findViewById(R.id.recyclerView);
        assertEquals("Fia Hed;", names(users));
        Screens.click(list, R.id.postNotSeenButton);
        // The same RecyclerView is read again, because the button swaps its rows rather than
        // opening another screen.
        assertEquals("Gun Is;", names(users));
    }
}
