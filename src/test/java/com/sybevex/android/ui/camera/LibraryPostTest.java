/*
 * Drives the new-post flow through the app's screens against the local Parse and S3 servers. Each
 * test signs users up, makes groups with NewPosts.group, and seeds the photo library. It then
 * opens the library from the main screen, picks grid cells and a target, and waits with
 * NewPosts.await on server rows, pushes and views. The user signed up last, after the other's
 * logOut, is the one who posts. NewPosts.phone runs before Screens.startApp in every test, because
 * it resets the app's in-memory state and installs the media provider the library reads.
 */
package com.sybevex.android.ui.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.hashtags.HashtagActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

/**
 * Photos picked from the library upload to S3 at once; the post goes to the chosen group (one
 * post with its story), its members get the activity and the push, the upload shows its progress
 * row and notification, and the post shows in the home feed and in the group.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPostTest {

    @Test
    public void postsPickedPhotosToAGroup() throws Exception {
        // Britta signs up and logs out first, so Cecilia is the current user and the poster, while
        // Britta is only a member of the group who should get the activity and the push.
        ParseUser friend = LocalServers.signUp("Britta", "Holm");
        ParseUser.logOut();
        ParseUser me = LocalServers.signUp("Cecilia", "Berg");
        String groupId = NewPosts.group("Klass 2B", me, friend);
        NewPosts.phone();
        Uri beach = NewPosts.photo("beach", Color.BLUE, 640, 480);
        NewPosts.photo("forest", Color.GREEN, 480, 640);
        NewPosts.photo("snow", Color.WHITE, 480, 480);

        MainActivity main = (MainActivity) Screens.startApp();
        LibraryActivity library = NewPosts.library(main);
        // Cells run newest first, so with beach, forest and snow added in that order the cells are
        // snow 0, forest 1 and beach 2. Tapping forest twice toggles it back off, which leaves the
        // two thumbnails counted below.
        NewPosts.pick(library, 2);          // beach, the oldest
        NewPosts.pick(library, 0);          // snow
        NewPosts.pick(library, 1);          // forest, then deselected
        NewPosts.pick(library, 1);
        assertEquals(2, ((LinearLayout) library.findViewById(R.id.thumbs_container)).getChildCount());

        // The first tap on next leaves the picking step, and the button is gone right after it.
        // The second tap, once the group row is chosen, sends the post and finishes the library.
        Screens.click(library, R.id.next_button);
        assertEquals(View.GONE, library.findViewById(R.id.next_button).getVisibility());
        NewPosts.target(library, "Klass 2B");
        Screens.click(library, R.id.next_button);
        assertTrue(library.isFinishing());

        // NewPosts.post matches only the row with inStory false, the head of the post. The other
        // picked photo sits in the head's story array, so a length of 1 means both photos went up
        // as one post.
        JSONObject post = NewPosts.await(() -> NewPosts.post(me, groupId));
        JSONArray story = post.getJSONArray("story");
        assertEquals(1, story.length());
        assertEquals("image", post.getString("mediaType"));
        // The head is beach, the first photo picked, so its original file on S3 must equal the
        // library's JPEG byte for byte.
        try (InputStream in = library.getContentResolver().openInputStream(beach)) {
            assertArrayEquals(in.readAllBytes(), NewPosts.s3(post.getJSONObject("originalFile").getString("url")));
        }
        // The processed image is recompressed, so its colour is checked loosely. Blue above 200
        // with green below 50 still tells beach's blue from forest's green or snow's white.
        byte[] image = NewPosts.s3(post.getJSONObject("imageFile").getString("url"));
        int pixel = BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(10, 10);
        assertTrue(Color.blue(pixel) > 200 && Color.green(pixel) < 50);
        assertNotNull(NewPosts.s3(post.getJSONObject("thumbnailFile").getString("url")));
        // The story photo is read back by its objectId to check its inStory flag, the flag that
        // keeps it out of the NewPosts.post query.
        JSONObject second = NewPosts.rows("Photo", "{\"objectId\":\"" + story.getJSONObject(0).getString("objectId") + "\"}").getJSONObject(0);
        assertTrue(second.getBoolean("inStory"));

        // The activity is found through a pointer to the head's Photo row, and is waited for
        // because it can appear after that row.
        JSONObject activity = NewPosts.await(() -> NewPosts.first(NewPosts.rows("Activities",
                "{\"photo\":" + NewPosts.pointer("Photo", post.getString("objectId")) + "}")));
        assertEquals("newPhoto", activity.getString("type"));
        // Only the first recipient is checked: the friend, the group's sharedWith member. The last
        // push line naming the friend must also name the group.
        assertEquals(friend.getObjectId(), activity.getJSONArray("toUsers").getJSONObject(0).getString("objectId"));
        assertTrue(NewPosts.await(() -> NewPosts.push(friend)).contains("Klass 2B"));

        // the upload's progress row and notification end with the result
        LinearLayout rows = main.findViewById(R.id.upload_indicator);
        // await loops until the lambda gives something non-null. The lambda returns rows only when
        // exactly one progress row shows the final title, so an upload still in progress keeps it
        // waiting.
        NewPosts.await(() -> rows.getChildCount() == 1 && "Post sent".equals(
                ((TextView) rows.getChildAt(0).findViewById(R.id.upload_indicator_title_view)).getText().toString()) ? rows : null);
        // The title of the first notification held by the shadow NotificationManager must match
        // the row's final text.
        List<Notification> notifications = shadowOf((NotificationManager) main.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("Post sent", shadowOf(notifications.get(0)).getContentTitle().toString());

        // in the home feed, and in the group's grid
        NewPosts.await(() -> NewPosts.feedShows(main, post.getString("objectId")) ? main : null);
        // Tapping the group in the main screen's list opens its screen. There the grid is waited
        // on until its adapter has cells, then expected to hold two, one for each picked photo.
        HashtagActivity group = NewPosts.openGroup(main, "Klass 2B");
        GridView grid = group.findViewById(R.id.hashtag_listview);
        NewPosts.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 ? grid : null);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void refusesAnEleventhPhoto() throws Exception {
        // Eleven photos are seeded in red shades from 0 to 200 in steps of 20, so the library has
        // eleven cells.
        ParseUser me = LocalServers.signUp("Dora", "Lund");
        // A group is needed although nothing is posted: NewPosts.library waits until the app has
        // loaded at least one group before it taps the camera button.
        NewPosts.group("Klass 3A", me);
        NewPosts.phone();
        for (int i = 0; i < 11; i++) NewPosts.photo("photo" + i, Color.rgb(20 * i, 0, 0), 32, 32);

        LibraryActivity library = NewPosts.library((MainActivity) Screens.startApp());
        for (int i = 0; i < 11; i++) NewPosts.pick(library, i);

        // All eleven cells are tapped, but only ten thumbnails stay, and the eleventh tap leaves
        // the limit toast.
        assertEquals(10, ((LinearLayout) library.findViewById(R.id.thumbs_container)).getChildCount());
        assertEquals(library.getString(R.string.limit_exceeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesADraftWithoutTellingAnyone() throws Exception {
        ParseUser friend = LocalServers.signUp("Klara", "Sten");
        ParseUser.logOut();
        ParseUser me = LocalServers.signUp("Lena", "Sten");
        NewPosts.group("Klass 1A", me, friend);
        // The poster's own group, with no members, named with a leading thin space before Utkast.
        // The draft is later looked up under this group's id.
        String draftId = NewPosts.group("\u2009Utkast", me);
        NewPosts.phone();
        NewPosts.photo("draft", Color.BLACK, 64, 48);

        MainActivity main = (MainActivity) Screens.startApp();
        LibraryActivity library = NewPosts.library(main);
        NewPosts.pick(library, 0);
        Screens.click(library, R.id.next_button);
        // postPhotos is called with no target chosen, so the library shows the select-needed toast
        // and carries on.
        library.postPhotos();
        assertEquals(library.getString(R.string.hashtag_select_needed), ShadowToast.getTextOfLatestToast());
        // A null name taps the first row that has no title view. Tapping that row alone finishes
        // the library, with no second tap on next.
        NewPosts.target(library, null);
        assertTrue(library.isFinishing());

        JSONObject draft = NewPosts.await(() -> NewPosts.post(me, draftId));
        LinearLayout rows = main.findViewById(R.id.upload_indicator);
        NewPosts.await(() -> rows.getChildCount() == 1 && "Saved as draft".equals(
                ((TextView) rows.getChildAt(0).findViewById(R.id.upload_indicator_title_view)).getText().toString()) ? rows : null);
        // No Activities row points at the draft, and NewPosts.push finds no line naming the
        // friend, who shares the other group but not the draft group.
        assertEquals(0, NewPosts.rows("Activities", "{\"photo\":" + NewPosts.pointer("Photo", draft.getString("objectId")) + "}").length());
        assertEquals(null, NewPosts.push(friend));
    }
}
