/*
 * Runs two posts through the photo editor. The first post uses a 640 by 480 picture that is blue
 * on its left half and green on the right, plus a gray one, and picks both. The first is cropped
 * with uCrop, turned right and captioned; the second is removed. The test checks that the uploaded
 * original is the blue crop turned to 480 by 320, with the caption as the post's comment. The
 * second post turns a red picture, then checks that the upload is turned and the library file
 * keeps its bytes.
 */
package com.sybevex.android.ui.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.Button;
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

/**
 * A picked photo is cropped (uCrop), turned and captioned before it is posted, and what is
 * posted is the edited photo; another picked photo is removed in the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoTest {

    @Test
    public void editsAPickedPhotoBeforeItIsPosted() throws Exception {
        ParseUser me = LocalServers.signUp("Frida", "Ek");
        String groupId = NewPosts.group("Klass 5D", me);
        NewPosts.phone();
        // The left half, x 0 to 320, is blue and the rest green, so the colour of the posted
        // pixels shows which part the crop kept.
        Bitmap halves = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.GREEN);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(halves).drawRect(0, 0, 320, 480, blue);
        NewPosts.photo("sandcastle", halves);
        NewPosts.photo("blurry", Color.GRAY, 640, 480);

        LibraryActivity library = NewPosts.library((MainActivity) Screens.startApp());
        NewPosts.pick(library, 1);
        NewPosts.pick(library, 0);

        Activity edit = NewPosts.editPicked(library, 0);
        Screens.click(edit, R.id.crop_image);
        Activity crop = Screens.next(edit);
        // Dragging the corner in to x 320 keeps the blue left half, 320 by 480.
        NewPosts.dragCropCorner(crop, 640, 480, 320, 480);
        Screens.click(NewPosts.find(crop.getWindow().getDecorView(), Button.class, "Done"));
        Screens.returnResult(crop, edit);
        // A right turn swaps width and height: 320 by 480 becomes the 480 by 320 checked below.
        Screens.click(edit, R.id.rotate_right);
        Screens.click(edit, R.id.caption);
        // The text typed into the caption dialog becomes the post's comment.
        NewPosts.answerDialog("Sandslott");
        // The toolbar's right action saves; the editor then finishes, and only after that is its
        // result returned.
        Screens.click(edit, R.id.toolbar_right);
        Looping.until(edit::isFinishing);
        Screens.returnResult(edit, library);

        Activity remove = NewPosts.editPicked(library, 1);
        // Deleting the second picked photo leaves one thumbnail.
        Screens.click(remove, R.id.delete);
        Screens.returnResult(remove, library);
        assertEquals(1, ((LinearLayout) library.findViewById(R.id.thumbs_container)).getChildCount());

        Screens.click(library, R.id.next_button);
        NewPosts.target(library, "Klass 5D");
        Screens.click(library, R.id.next_button);

        JSONObject post = NewPosts.await(() -> NewPosts.post(me, groupId));
        assertEquals("Sandslott", post.getString("comment"));
        // The empty story shows the removed photo wasn't posted with the first.
        assertEquals(0, post.getJSONArray("story").length());
        byte[] original = NewPosts.s3(post.getJSONObject("originalFile").getString("url"));
        Bitmap posted = BitmapFactory.decodeByteArray(original, 0, original.length);
        assertEquals(480, posted.getWidth());
        assertEquals(320, posted.getHeight());
        // Points 5 pixels in from each corner, plus the centre, of the 480 by 320 result must all
        // be blue, e.g. (474, 314) near the bottom right. The loose bounds allow for JPEG error,
        // but any green left from the right half fails.
        for (int[] at : new int[][]{{5, 5}, {474, 5}, {240, 160}, {5, 314}, {474, 314}}) {
            int pixel = posted.getPixel(at[0], at[1]);
            assertTrue(Color.blue(pixel) > 200 && Color.green(pixel) < 50);
        }
    }

    @Test
    public void turnsACopyAndLeavesTheLibraryPhotoAsItWas() throws Exception {
        ParseUser me = LocalServers.signUp("Gustav", "Ek");
        String groupId = NewPosts.group("Klass 6E", me);
        NewPosts.phone();
        Uri photo = NewPosts.photo("tower", Color.RED, 640, 480);
        // The photo's bytes are read before the app runs so the file can be compared after the
        // edit.
        byte[] taken;
        try (InputStream in = androidx.test.core.app.ApplicationProvider.getApplicationContext().getContentResolver().openInputStream(photo)) {
            taken = in.readAllBytes();
        }

        LibraryActivity library = NewPosts.library((MainActivity) Screens.startApp());
        NewPosts.pick(library, 0);
        Activity edit = NewPosts.editPicked(library, 0);
        Screens.click(edit, R.id.rotate_right);
        Screens.click(edit, R.id.toolbar_right);
        Looping.until(edit::isFinishing);
        Screens.returnResult(edit, library);
        Screens.click(library, R.id.next_button);
        NewPosts.target(library, "Klass 6E");
        Screens.click(library, R.id.next_button);

        JSONObject post = NewPosts.await(() -> NewPosts.post(me, groupId));
        byte[] original = NewPosts.s3(post.getJSONObject("originalFile").getString("url"));
        // A 640 by 480 picture turned a quarter is 640 high, so the upload is the turned copy.
        assertEquals(640, BitmapFactory.decodeByteArray(original, 0, original.length).getHeight());
        try (InputStream in = library.getContentResolver().openInputStream(photo)) {
            // The library file is unchanged byte for byte, so the turn was applied to a copy.
            assertArrayEquals(taken, in.readAllBytes());
        }
    }
}
