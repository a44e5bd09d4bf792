/*
 * Posts a photo from the camera app and a video from the recorder together through the library
 * screen. For the photo, CaptureActivity starts ACTION_IMAGE_CAPTURE with an output URI; the test
 * writes a JPEG to that URI and delivers RESULT_OK. For the video, the library starts
 * ACTION_VIDEO_CAPTURE itself, and the test answers with a URI made by NewPosts.video. The test
 * then checks the stored Photo rows, the uploaded bytes and the media store's count.
 */
package com.sybevex.android.ui.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A photo taken with the camera app and a video recorded with it, handed back to the library,
 * posted together; the photo lands in the phone's library, the video keeps its duration and goes
 * through the transcoder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

    @Test
    public void postsATakenPhotoAndARecordedVideo() throws Exception {
        ParseUser me = LocalServers.signUp("Erik", "Sand");
        String groupId = NewPosts.group("Klass 4C", me);
        NewPosts.phone();
        NewPosts.cameraApp();

        LibraryActivity library = NewPosts.library((MainActivity) Screens.startApp());
        LinearLayout strip = library.findViewById(R.id.thumbs_container);

        Screens.click(library, R.id.toolbar_camera);
        CaptureActivity capture = Screens.next(library, CaptureActivity.class);
        Intent camera = Screens.nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A solid red 800 by 600 JPEG is written to the URI named by the capture intent's
        // EXTRA_OUTPUT, which is where a camera app puts its photo.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream out = library.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent is sent, because with EXTRA_OUTPUT the photo arrives through the output
        // URI.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        // CaptureActivity finishes by itself once it has the photo; its result is returned to the
        // library only after that.
        Looping.until(capture::isFinishing);
        Screens.returnResult(capture, library);
        // await polls until the thumbnail strip holds the photo's entry.
        NewPosts.await(() -> strip.getChildCount() == 1 ? strip : null);

        Screens.click(library, R.id.toolbar_camera_video);
        Intent recorder = Screens.nextIntent();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        // The length argument of 90500 comes back as videoDuration 90 below.
        Uri video = NewPosts.video("clip", 90500, 1280, 720);
        // Unlike the photo, the video's URI comes back as the result intent's data, delivered to
        // the library itself.
        shadowOf(library).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(video));
        NewPosts.await(() -> strip.getChildCount() == 2 ? strip : null);

        Screens.click(library, R.id.next_button);
        NewPosts.target(library, "Klass 4C");
        Screens.click(library, R.id.next_button);

        // Polls until the group's post exists. The post itself is the photo, and the video sits
        // first in its story list.
        JSONObject post = NewPosts.await(() -> NewPosts.post(me, groupId));
        assertEquals("image", post.getString("mediaType"));
        // The story item is fetched as a Photo row by its objectId so its video fields can be
        // read.
        JSONObject recorded = NewPosts.rows("Photo", "{\"objectId\":\"" + post.getJSONArray("story").getJSONObject(0).getString("objectId") + "\"}").getJSONObject(0);
        assertEquals("video", recorded.getString("mediaType"));
        assertEquals(90, recorded.getInt("videoDuration"));
        assertTrue(recorded.getJSONObject("videoFile").getString("name").endsWith(".mp4"));
        try (InputStream in = library.getContentResolver().openInputStream(video)) {
            // The file uploaded to S3 matches the recorded clip byte for byte.
            assertArrayEquals(in.readAllBytes(), NewPosts.s3(recorded.getJSONObject("videoFile").getString("url")));
        }
        // the taken photo was saved to the phone's library, as picked ones are there
        assertEquals(2, NewPosts.await(() -> {
            try (android.database.Cursor all = library.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
                return all.getCount();
            }
        }).intValue());
    }
}
