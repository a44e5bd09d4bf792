/*
 * Robolectric tests of the relative screen opened from a child's screen. Helpers open a child as
 * staff of the birch school, reach the screen's fields by list position, play the photo chain from
 * library picker through capture and edit, save, and hand each result back. Another helper reads
 * the relative as the backend stores it, from the child's API resource. The tests cover adding a
 * relative with a photo, opening an existing relative read-only and then editing it, and the
 * refusal to save without a name.
 */
package com.sybevex.android;

import static com.sybevex.android.PresenceRuns.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sybevex.android.ui.camera.CaptureActivity;
import com.sybevex.android.ui.camera.EditPhotoActivity;
import com.sybevex.android.ui.presence.child.PresenceChildActivity;
import com.sybevex.android.ui.relative.RelativeActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A child's relative: added with a photo from the library, then viewed and edited; the
 * child's relatives show it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RelativeTest {

    /** The text field of the relative screen's row (1 name, 2 relation, 3 email, 4 phone, 5 other phone). */
    private static EditText field(RelativeActivity screen, int row) {
        // findViewByPosition returns null for rows that are not laid out, so the class's tall
        // 2000dp screen config keeps every row on screen and reachable here.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        return list.getLayoutManager().findViewByPosition(row).findViewById(R.id.fieldEditText);
    }

    /** The day screen, then the child screen of Ella. */
    private static PresenceChildActivity openElla() throws Exception {
        // The day screen has to be opened as staff of the birch school before the child can be
        // chosen from it.
        PresenceRuns.staff("birch");
        return PresenceChildTest.openChild(PresenceRuns.openDay(), "Ella Berg");
    }

    /** Taps the photo, chooses the library, plays the picker returning a JPEG, saves the edit. */
    private static void pickPhoto(RelativeActivity relative) throws Exception {
        Screens.click(relative.findViewById(R.id.relativeImageView));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the dialog's second entry; the view argument may be null because only the
        // list's item-click handling is exercised.
        dialog.getListView().performItemClick(null, 1, 1);
        CaptureActivity capture = Screens.next(relative, CaptureActivity.class);
        Intent picker = Screens.nextIntent();
        // The capture screen must have launched a GET_CONTENT picker, and its intent is reused
        // below as the request being answered.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // A real 600 by 400 JPEG file is written so the app receives decodable image data from the
        // fake picker.
        File photo = File.createTempFile("library", ".jpg");
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.ORANGE);
        image.getGraphics().fillRect(0, 0, 600, 400);
        ImageIO.write(image, "jpg", photo);
        // receiveResult delivers RESULT_OK with the file's URI to the capture screen, as if the
        // picker had returned it.
        shadowOf(capture).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Looping.until(() -> true);

        // The photo travels back down the stack one result at a time: the edit screen to capture,
        // then capture to the relative screen. Each screen must finish before its result is handed
        // on.
        EditPhotoActivity edit = Screens.next(capture, EditPhotoActivity.class);
        Screens.click(edit, R.id.toolbar_right);
        Looping.until(edit::isFinishing);
        Screens.returnResult(edit, capture);
        Looping.until(capture::isFinishing);
        Screens.returnResult(capture, relative);
        // A BitmapDrawable in the relative's image view is the sign that the picked photo reached
        // the screen.
        Looping.until(() -> ((ImageView) relative.findViewById(R.id.relativeImageView)).getDrawable() instanceof BitmapDrawable);
    }

    /** Saves, waits for the relative screen to finish and hands the child screen its result. */
    private static void save(RelativeActivity relative, PresenceChildActivity child) throws Exception {
        Screens.click(relative.findViewById(R.id.actionButton));
        Looping.until(relative::isFinishing);
        Screens.returnResult(relative, child);
    }

    /** Ella's relative of that name, as the backend keeps it. */
    private static JSONObject stored(String name) throws Exception {
        // The child resource's included array holds its related resources. The first one whose
        // attributes name equals the given name is returned.
        JSONObject child = new JSONObject(PresenceRuns.api("GET", "/api/presence/v1/children/ella", null));
        for (int i = 0; i < child.getJSONArray("included").length(); i++) {
            JSONObject resource = child.getJSONArray("included").getJSONObject(i);
            if (name.equals(resource.getJSONObject("attributes").optString("name"))) return resource.getJSONObject("attributes");
        }
        throw new AssertionError("no relative " + name);
    }

    @Test
    public void addsARelativeWithAPhoto() throws Exception {
        PresenceChildActivity child = openElla();
        Screens.click(child.findViewById(R.id.createRelativeImageView));
        RelativeActivity relative = Screens.next(child, RelativeActivity.class);

        // The nanosecond suffix makes the name unique, so stored finds this run's relative and not
        // one left by an earlier run.
        String name = "Greta Berg " + System.nanoTime();
        EditText nameField = field(relative, 1);
        // Masking with TYPE_MASK_CLASS compares only the class bits. A text field with a
        // capitalize-words flag, for example, still equals TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_TEXT, nameField.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_CLASS_TEXT, field(relative, 3).getInputType() & InputType.TYPE_MASK_CLASS);
        nameField.setText(name);
        field(relative, 2).setText("Grandmother");
        field(relative, 4).setText("+46 70 123 45 67");
        pickPhoto(relative);
        save(relative, child);

        // The child screen's row for the new relative shows exactly its name and relation.
        assertEquals(Arrays.asList(name, "Grandmother"), texts(PresenceChildTest.row(child, name)));
        JSONObject kept = stored(name);
        // The phone typed in row 4 is stored as phone1, and the email row left untouched is stored
        // as null.
        assertEquals("+46 70 123 45 67", kept.getString("phone1"));
        assertTrue(kept.isNull("email"));
        // The stored image URL is downloaded. Its first two bytes, 0xFF and 0xD8, are the JPEG
        // start-of-image marker, so the upload kept the JPEG.
        Request image = new Request.Builder().url(kept.getString("image")).build();
        try (Response response = new OkHttpClient().newCall(image).execute()) {
            byte[] bytes = response.body().bytes();
            assertEquals("image/jpeg", response.header("Content-Type"));
            assertTrue(bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xd8);
        }
    }

    @Test
    public void viewsAndEditsARelative() throws Exception {
        PresenceRuns.staff("birch");
        String name = "Olof Berg " + System.nanoTime();
        // The relative is created through the API before the child screen opens, so it is already
        // in the child's list when that screen loads.
        PresenceRuns.api("POST", "/api/relatives/v1/relatives", "{\"data\":{\"attributes\":{\"name\":\"" + name
                + "\",\"child_id\":\"ella\",\"relation\":\"Uncle\",\"email\":\"olof@example.com\"}}}");
        PresenceChildActivity child = PresenceChildTest.openChild(PresenceRuns.openDay(), "Ella Berg");

        Screens.click(PresenceChildTest.row(child, name));
        RelativeActivity relative = Screens.next(child, RelativeActivity.class);
        assertEquals("olof@example.com", field(relative, 3).getText().toString());
        // An existing relative opens read-only: the name field is not focusable and the action
        // button reads Edit until tapped.
        assertFalse(field(relative, 1).isFocusable());
        assertEquals("Edit", texts(relative.findViewById(R.id.actionButton)).get(0));

        Screens.click(relative.findViewById(R.id.actionButton));
        assertTrue(field(relative, 1).isFocusable());
        // Clearing row 3 and filling row 5 while leaving the relation alone should store a null
        // email and phone2 and keep the relation unchanged.
        field(relative, 3).setText("");
        field(relative, 5).setText("08-123 456");
        save(relative, child);

        JSONObject kept = stored(name);
        assertEquals("Uncle", kept.getString("relation"));
        assertEquals("08-123 456", kept.getString("phone2"));
        assertTrue(kept.isNull("email"));
    }

    @Test
    public void needsTheRelativesName() throws Exception {
        PresenceChildActivity child = openElla();
        Screens.click(child.findViewById(R.id.createRelativeImageView));
        RelativeActivity relative = Screens.next(child, RelativeActivity.class);
        // Only the relation is filled, so saving must show the name-required toast and keep the
        // screen open.
        field(relative, 2).setText("Neighbour");

        Screens.click(relative.findViewById(R.id.actionButton));
        assertEquals(relative.getString(R.string.presence_relative_name_required), ShadowToast.getTextOfLatestToast());
        assertFalse(relative.isFinishing());
    }
}
