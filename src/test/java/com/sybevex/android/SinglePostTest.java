/*
 * Opens one post through a photo link handed to the running main screen, and checks what the
 * post's screen shows and what the server saved. openLink delivers the link the way the system
 * delivers a new intent to a running activity, then follows the screen this opens. The first test
 * checks the caption, the author, the invite being used up and the user being tagged. The second
 * test opens a story's preview and checks that its page count stays the same after paging to the
 * last page.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.parse.ParseUser;
import com.sybevex.android.ui.photo.ImagePreviewActivity;
import com.sybevex.android.ui.photo.PhotoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * One post on its own screen (PhotoActivity), here as a photo link opens it in the running
 * app; and the single post's preview, which holds the post's story once.
 */
@RunWith(RobolectricTestRunner.class)
public class SinglePostTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from Posts.freshProcess().
        Posts.freshProcess();
    }

    /** Hands the running main screen a link, as the system does for a tapped link. */
    static PhotoActivity openLink(ActivityController<MainActivity> controller, String link) throws Exception {
        // The activity is paused and stopped before newIntent and restarted and resumed after it,
        // in the order the system uses to bring a running activity back with a new intent.
        controller.pause().stop();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        controller.restart().resume();
        // The main screen answers the link by starting PhotoActivity, which is created from the
        // intent that was started.
        return Screens.next(controller.get(), PhotoActivity.class);
    }

    @Test
    public void aPhotoLinkOpensThePostOnItsOwnScreen() throws Exception {
        ParseUser me = LocalServers.signUp("Rut", "Alm");
        String friend = Posts.otherUser("Siv", "Berg");
        String group = Posts.group("Utflykt", friend);
        // The friend's photo carries invite inv42 in both its comment and its invites list, and
        // the link names the photo and this invite.
        String photo = Posts.photo(friend, group, "{\"comment\":\"Look, inv42\",\"invites\":[\"inv42\"]}");

        ActivityController<MainActivity> main = Posts.startMain();
        PhotoActivity post = openLink(main, "sybevex://photoinvite.photoapp.example/" + photo + "/inv42");
        RecyclerView list = post.findViewById(R.id.recycler_view);
        // The post loads asynchronously, so the test waits until the list holds exactly one row.
        Looping.until(() -> list.getAdapter().getItemCount() == 1);
        View row = Posts.row(list, 0);
        // The typed "inv42" no longer shows as typed; the caption begins "Look, @".
        assertTrue(Posts.text(row, R.id.hashtag_item_caption_story).startsWith("Look, @"));
        assertEquals("Siv Berg", Posts.text(row, R.id.hashtag_item_author_name));

        // The invite is used up and the user tagged in the post
        JSONObject saved = Posts.get("Photo", photo);
        // Opening the link empties the invites array and puts the current user first in
        // taggedUsers.
        assertEquals(0, saved.getJSONArray("invites").length());
        assertEquals(me.getObjectId(), saved.getJSONArray("taggedUsers").getJSONObject(0).getString("objectId"));
    }

    @Test
    public void theSinglePostsPreviewHoldsItsStoryOnce() throws Exception {
        ParseUser me = LocalServers.signUp("Tor", "Vik");
        String group = Posts.group("Mina", me.getObjectId());
        String story = Posts.story(me.getObjectId(), group, 2, "{\"invites\":[\"inv1\"],\"videoFile\":" + Posts.video() + "}");

        ActivityController<MainActivity> main = Posts.startMain();
        PhotoActivity post = openLink(main, "sybevex://photoinvite.photoapp.example/" + story + "/inv1");
        RecyclerView list = post.findViewById(R.id.recycler_view);
        Looping.until(() -> list.getAdapter().getItemCount() == 1);
        RecyclerView storyRow = Posts.row(list, 0).findViewById(R.id.storyRecyclerView);
        // The inner story list must be laid out before a view holder exists at position 0.
        Posts.layout(storyRow);
        // Tapping play on the first story item opens the preview.
        Screens.click(storyRow.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.hashtag_item_play));
        ImagePreviewActivity preview = Screens.next(post, ImagePreviewActivity.class);
        ViewPager pager = preview.findViewById(R.id.image_preview_pager);
        // The preview starts with three pages.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        // Paging to the last page may start work that finishes later, so the test waits 500 ms in
        // real time and runs the looper before checking that the count is still three.
        Thread.sleep(500);
        Looping.until(() -> true);
        assertEquals(3, pager.getAdapter().getCount());
    }
}
