/*
 * Opens the full-screen preview from the home feed and checks what it shows and where it returns.
 * The first test taps into a story row, swipes the pager, toggles header and footer, and goes
 * back. It then checks that the feed scrolled to the story's row and the photo provider's index
 * was cleared, and plays the video post. The second test destroys a preview and then refreshes the
 * feed, and checks that the closed pager's page count has not changed. Both pause and stop the
 * main screen while the preview covers it, so its lifecycle order matches a real launch.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.parse.ParseUser;
import com.sybevex.android.ui.photo.ImagePreviewActivity;
import com.sybevex.android.ui.photo.PhotoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The full-screen preview: swiping through a story, toggling header and footer, back to the
 * row it came from; playing a video post; a closed preview no longer follows the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {

    @Before
    public void setUp() {
        Posts.freshProcess();
    }

    /** The page the preview shows now (the only resumed one). */
    static View page(ImagePreviewActivity preview) {
        // Only the pager's current page is resumed, while its neighbours stay created, so the
        // first resumed fragment is the page on screen.
        for (Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed()) return fragment.getView();
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void previewSwipesAStoryTogglesChromeReturnsToTheRowAndPlaysAVideo() throws Exception {
        ParseUser me = LocalServers.signUp("Olle", "Sand");
        String friend = Posts.otherUser("Pia", "Strand");
        String group = Posts.group("Fritids", friend, me.getObjectId());
        Posts.photos(friend, group, 3);
        Posts.story(friend, group, 2, "{\"comment\":\"photo 1\"}");
        // The video is posted last, so it is feed row 0 and the story is row 1, giving five rows
        // in all.
        Posts.photo(friend, group, "{\"comment\":\"a video\",\"videoFile\":" + Posts.video() + "}");

        ActivityController<MainActivity> controller = Posts.startMain();
        MainActivity main = controller.get();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 5);

        // The second photo of the story row opens the preview at it
        RecyclerView story = Posts.row(feed, 1).findViewById(R.id.storyRecyclerView);
        // The inner story list must be laid out before it has a view holder at position 1 to
        // click.
        Posts.layout(story);
        Screens.click(story.findViewHolderForAdapterPosition(1).itemView);
        // The main screen is paused and stopped as if the preview covered it, so restart and
        // resume below mirror a real return.
        controller.pause().stop();
        ImagePreviewActivity preview = Screens.next(main, ImagePreviewActivity.class);
        ViewPager pager = preview.findViewById(R.id.image_preview_pager);
        // The pager is at index 2 though story item 1 was tapped, so pager pages and story items
        // are not numbered alike.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("photo 2", Posts.text(page(preview), R.id.image_preview_caption));

        // Swipe to the story's last photo; a tap on it hides the header and footer
        pager.setCurrentItem(3);
        // Runs the queued main-looper work so the new page is resumed before it is looked up.
        Looping.until(() -> true);
        View shown = page(preview);
        assertEquals("photo 3", Posts.text(shown, R.id.image_preview_caption));
        // Each tap on the image toggles the header and footer between INVISIBLE and VISIBLE.
        Screens.click(shown.findViewById(R.id.image_preview_image_view));
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.header).getVisibility());
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.footer).getVisibility());
        Screens.click(shown.findViewById(R.id.image_preview_image_view));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.header).getVisibility());

        // Back: the feed scrolls to the story's row
        Screens.click(shown.findViewById(R.id.back_button));
        assertTrue(preview.isFinishing());
        controller.restart().resume();
        Looping.until(() -> true);
        Posts.layout(feed);
        // After the return the provider's current index is null, so the preview's position is not
        // carried over.
        assertNull(PhotoProvider.Companion.getPhotoProviderHome().getCurrentIndex());
        // The first visible row is 1, the story row the preview was opened from.
        assertEquals(1, ((LinearLayoutManager) feed.getLayoutManager()).findFirstVisibleItemPosition());

        // The video post: its play button opens the player, which plays the post's file
        feed.scrollToPosition(0);
        View videoRow = Posts.row(feed, 0);
        assertEquals(View.VISIBLE, videoRow.findViewById(R.id.hashtag_item_play).getVisibility());
        Screens.click(videoRow.findViewById(R.id.hashtag_item_play));
        ImagePreviewActivity player = Screens.next(main, ImagePreviewActivity.class);
        View page = page(player);
        // The VideoView is the first child of the video container, not the container itself.
        VideoView video = (VideoView) ((ViewGroup) page.findViewById(R.id.image_preview_video_view)).getChildAt(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_preview_video_controls).getVisibility());
        // The player's URI comes from the post's videoFile, which ends in clip.mp4.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("clip.mp4"));
        Screens.click(page.findViewById(R.id.image_preview_video_play_pause));
        assertTrue(video.isPlaying());
        Screens.click(page.findViewById(R.id.image_preview_video_play_pause));
        assertEquals(false, video.isPlaying());
        assertEquals("a video", Posts.text(page, R.id.image_preview_caption));
    }

    @Test
    public void aClosedPreviewNoLongerFollowsTheFeed() throws Exception {
        ParseUser me = LocalServers.signUp("Olle", "Sand");
        String friend = Posts.otherUser("Pia", "Strand");
        String group = Posts.group("Fritids", friend, me.getObjectId());
        Posts.photos(friend, group, 1);
        MainActivity main = Posts.startMain().get();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);

        Screens.click(Posts.row(feed, 0).findViewById(R.id.hashtag_item_img_single_post));
        // The preview is built from the captured intent, so the test holds its controller and can
        // destroy it.
        ActivityController<ImagePreviewActivity> preview =
                Robolectric.buildActivity(ImagePreviewActivity.class, Screens.nextIntent()).setup();
        ViewPager pager = preview.get().findViewById(R.id.image_preview_pager);
        assertEquals(1, pager.getAdapter().getCount());
        preview.pause().stop().destroy();

        // The feed loads two more photos; the closed preview's pages stay as they were
        Posts.photos(friend, group, 2);
        HomeFeedTest.home(main).onRefresh();
        Looping.until(() -> feed.getAdapter().getItemCount() == 3);
        // The destroyed preview still has one page after the feed grew to three, so it stopped
        // following the feed.
        assertEquals(1, pager.getAdapter().getCount());
    }
}
