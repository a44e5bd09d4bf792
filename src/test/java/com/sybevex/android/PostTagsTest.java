/*
 * Seeds the local Parse server with another user, two groups that user owns and shares with the
 * signed-up user, a tag under a parent tag, and one photo post in both groups that carries the
 * tag. It then starts the app and checks the post's feed row. The tag chip must open
 * TagsDetailActivity with the tag's name, its text and its parent's name. The group label must
 * offer both groups and launch HashtagActivity for the one picked.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.tags.TagsDetailActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * A post's tag chip opens the tags' details; its group label opens the group, through a
 * chooser when the post is in several.
 */
@RunWith(RobolectricTestRunner.class)
public class PostTagsTest {

    @Before
    public void setUp() {
        // Resets the app's static flags and caches, which would otherwise carry over from earlier
        // tests in the same JVM.
        Posts.freshProcess();
    }

    @Test
    public void tagDetailsAndTheGroupsOfAPost() throws Exception {
        ParseUser me = LocalServers.signUp("Hugo", "Ek");
        String friend = Posts.otherUser("Ida", "Lo");
        String first = Posts.group("Klass 3A", friend, me.getObjectId());
        String second = Posts.group("Klass 3B", friend, me.getObjectId());
        // The parent tag is made first, since the child tag's parent pointer needs its objectId.
        String subject = Posts.json(LocalServers.parse("POST", "/classes/PostTag", "{\"name\":\"Ämnen\"}")).getString("objectId");
        String tag = Posts.json(LocalServers.parse("POST", "/classes/PostTag", Posts.json("{\"name\":\"Matte\",\"text\":\"Vi räknar\"}")
                .put("parent", Posts.pointer("PostTag", subject)).toString())).getString("objectId");
        // post() turns both group ids into hashtagsArray pointers, so this one post belongs to
        // both groups.
        Posts.photo(friend, Arrays.asList(first, second), Posts.json("{}").put("tags", new JSONArray().put(Posts.pointer("PostTag", tag))).toString());

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 1);
        ViewGroup chips = Posts.row(feed, 0).findViewById(R.id.hashtag_tag_view);
        assertEquals(1, chips.getChildCount());
        Screens.click(chips.getChildAt(0));
        TagsDetailActivity details = Screens.next(main, TagsDetailActivity.class);
        RecyclerView tags = details.findViewById(R.id.recyclerView);
        Looping.until(() -> tags.getAdapter().getItemCount() == 1);
        // Measures and lays out the screen at 1080x1920, so the detail list's rows exist before
        // their texts are read.
        Posts.layout(tags);
        String shown = Posts.texts(tags);
        assertEquals(true, shown.contains("Matte") && shown.contains("Vi räknar") && shown.contains("Ämnen"));

        // The group label: a chooser of both groups; the second one opens
        View label = Posts.row(feed, 0).findViewById(R.id.hashtag_item_hashtag);
        // The names are joined by ", " in the post's group order, with a trailing space.
        assertEquals("Klass 3A, Klass 3B ", Posts.text(Posts.row(feed, 0), R.id.hashtag_item_hashtag));
        Screens.click(label);
        Posts.choose("Klass 3B");
        Intent group = Screens.nextIntent();
        assertEquals(HashtagActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(second, group.getStringExtra("ID"));
    }
}
