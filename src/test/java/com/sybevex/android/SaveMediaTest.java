/*
 * Robolectric test of saving feed media to the device's media store. The user's settings allow
 * export from one group only, and three posts are made across two groups. The test checks, in
 * order, that the first download asks for storage permission and inserts an image row once it is
 * granted, that a post from the other group only toasts a refusal, and that a video post inserts a
 * video row. The shadow content resolver's insert log is the record of what was saved.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Saving a post's photo or video to the device's gallery after the storage permission, and the
 * refusal for a post outside the groups the settings allow exporting from.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveMediaTest {

    @Before
    public void setUp() {
        Posts.freshProcess();
    }

    @Test
    public void savePhotoToTheGalleryUnlessExportIsRestricted() throws Exception {
        ParseUser me = LocalServers.signUp("Lea", "Moe");
        String friend = Posts.otherUser("Max", "Nyl");
        String open = Posts.group("Öppen", friend, me.getObjectId());
        String closed = Posts.group("Stängd", friend, me.getObjectId());
        // The test relies on the feed listing these posts newest first. Row 0 is the closed
        // group's post, row 1 the open photo, and row 2 the video.
        Posts.photo(friend, open, "{\"comment\":\"a video\",\"videoFile\":" + Posts.video() + "}");
        Posts.photo(friend, open, "{\"comment\":\"may be saved\"}");
        Posts.photo(friend, closed, "{\"comment\":\"stays here\"}");
        // Only the open group's id is in the export list, so the closed group's post must be
        // refused.
        LocalServers.setUserSettings(me.getObjectId(), "{\"exportRestrictedTo\":[\"" + open + "\"]}");

        MainActivity main = (MainActivity) Screens.startApp();
        RecyclerView feed = Posts.feed(main);
        Looping.until(() -> feed.getAdapter().getItemCount() == 3);
        // The downloads below depend on the restriction list, so the test waits until the user
        // settings have been loaded.
        Looping.until(() -> com.sybevex.android.extra.model.SybevexUser.getExportRestrictedTo() != null);

        // The first save asks for the storage permission; granted, the photo is saved
        Screens.click(Posts.row(feed, 1).findViewById(R.id.btn_download));
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The grant is made on the shadow application before the result is delivered, so a
        // permission check in the result handler sees it granted. The 1 passed is the request
        // code.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Looping.until(() -> main.getString(R.string.dialog_save_photo_saved).equals(ShadowToast.getTextOfLatestToast()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(main.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues row = inserts.get(0).getContentValues();
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The image row must go to the primary external volume's images collection.
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), inserts.get(0).getUri());
        // Added "now", in seconds as the media store counts
        assertTrue(row.getAsLong(MediaStore.Images.Media.DATE_ADDED) <= System.currentTimeMillis() / 1000);

        // The other post's group is not among those export is restricted to
        Screens.click(Posts.row(feed, 0).findViewById(R.id.btn_download));
        Looping.until(() -> main.getString(R.string.export_not_allowed).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal inserted nothing, so the count stays at the single image row.
        assertEquals(1, shadowOf(main.getContentResolver()).getInsertStatements().size());

        // A video post's video goes to the videos
        Screens.click(Posts.row(feed, 2).findViewById(R.id.btn_download));
        Looping.until(() -> shadowOf(main.getContentResolver()).getInsertStatements().size() == 2);
        // The second insert is the video's, and it must target the videos collection with an MP4
        // type.
        ShadowContentResolver.InsertStatement video = shadowOf(main.getContentResolver()).getInsertStatements().get(1);
        assertEquals("video/mp4", video.getContentValues().getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), video.getUri());
    }
}
