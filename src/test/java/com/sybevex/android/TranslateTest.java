/*
 * Signs up one user and seeds a photo post by a second user in a group they share, then starts the
 * app on its feed. pick() chooses a language in the TranslateActivity that the row's translate
 * button opens and passes its result back to Main. Picking "en" puts translated texts in the row,
 * and picking "org" restores the originals.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.photo.TranslateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Translating a post's texts through the translation service, and back to the original.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    @Before
    public void setUp() {
        Posts.freshProcess();
    }

    /** Picks the language code in the translate screen and hands its result back. */
    static void pick(MainActivity main, String code) throws Exception {
        TranslateActivity translate = Screens.next(main, TranslateActivity.class);
        ListView list = translate.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with equals against the code, so the adapter must hold the codes
            // as strings.
            if (code.equals(list.getAdapter().getItem(i))) {
                // A new row view from getView stands in for the tapped row; position and id are
                // both i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Looping.until(translate::isFinishing);
                Screens.returnResult(translate, main);
                return;
            }
        }
        // Reached only when no item matches, e.g. a code the list does not offer.
        throw new AssertionError("no language " + code);
    }

    @Test
    public void translateAPostAndShowTheOriginalAgain() throws Exception {
        ParseUser me = LocalServers.signUp("Cleo", "Berg");
        String friend = Posts.otherUser("Dan", "Ås");
        String group = Posts.group("Klass 1", friend, me.getObjectId());
        Posts.photo(friend, group, "{\"comment\":\"Hej alla\",\"storyline\":\"Vi åkte till skogen\"}");

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        // The feed loads asynchronously; the click below needs the one seeded post to be in place.
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);
        Screens.click(Posts.row(feed, 0).findViewById(R.id.hashtag_item_translate));
        pick(main, "en");
        // The row is looked up again after the result instead of reusing the earlier view.
        View row = Posts.row(feed, 0);
        // Expected texts are the originals prefixed with the chosen code in brackets, e.g. "Hej
        // alla" becomes "[en] Hej alla".
        assertEquals("[en] Hej alla", Posts.text(row, R.id.hashtag_item_caption_story));
        assertEquals("[en] Vi åkte till skogen", Posts.text(row, R.id.hashtag_item_storyline));

        Screens.click(row.findViewById(R.id.hashtag_item_translate));
        pick(main, "org");
        row = Posts.row(feed, 0);
        assertEquals("Hej alla", Posts.text(row, R.id.hashtag_item_caption_story));
        assertEquals("Vi åkte till skogen", Posts.text(row, R.id.hashtag_item_storyline));
    }
}
