package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.home.HomeFragment;
import com.sybevex.android.ui.login.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home feed: the cloud feed's pages, pull to refresh, and an expired session that logs
 * out to Welcome (the empty view: MainScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @Before
    public void setUp() {
        Posts.freshProcess();
    }

    static HomeFragment home(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) return (HomeFragment) fragment;
        }
        throw new AssertionError("no home fragment");
    }

    @Test
    public void homeFeedPagesRefreshesAndEndsAnExpiredSession() throws Exception {
        ParseUser me = LocalServers.signUp("Nils", "Ek");
        String friend = Posts.otherUser("Ada", "Holm");
        String group = Posts.group("Klass 2B", friend, me.getObjectId());
        Posts.photo(friend, group, "{\"comment\":\"the oldest\"}");
        Posts.photos(friend, group, 100);

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 100);
        assertTrue(Posts.text(Posts.row(feed, 0), R.id.hashtag_item_caption_story).startsWith("post "));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.emptyView).getVisibility());

        // Scrolling near the end loads the next page; the user scrolls on until it shows (the
        // provider takes a load-more only once the fetch before has let go of its token)
        for (int i = 0; feed.getAdapter().getItemCount() != 101; i++) {
            if (i == 500) throw new AssertionError("no next page");
            Posts.row(feed, 98 + i % 2);
            Looping.until(() -> true);
            Thread.sleep(20);
        }
        assertEquals("the oldest", Posts.text(Posts.row(feed, 100), R.id.hashtag_item_caption_story));

        // Pull to refresh starts again from the newest page
        Posts.photo(friend, group, "{\"comment\":\"just posted\"}");
        home(main).onRefresh();
        Looping.until(() -> feed.getAdapter().getItemCount() == 100);
        assertEquals("just posted", Posts.text(Posts.row(feed, 0), R.id.hashtag_item_caption_story));

        // The session ends on the server: the dialog's one item logs out to Welcome
        LocalServers.parse("DELETE", "/sessions/" + sessionId(me), null);
        home(main).onRefresh();
        Looping.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("\u039f\u039a", items.getAdapter().getItem(0).toString());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Splash splash = Screens.next(main, Splash.class);
        assertTrue(main.isFinishing());
        assertEquals(null, ParseUser.getCurrentUser());
        Screens.next(splash, WelcomeActivity.class);
    }

    private static String sessionId(ParseUser user) throws Exception {
        return Posts.find("_Session", "{\"sessionToken\":\"" + user.getSessionToken() + "\"}").getJSONObject(0).getString("objectId");
    }
}
