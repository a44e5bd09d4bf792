/*
 * Walks the group settings screen as the owner, as a member and under restrictions, and checks
 * each change on the stored Hashtag rather than only on screen. The first user passed to
 * Groups.group owns the group and the rest are members: in the leave test, Signe leaving a group
 * made with Anna first leaves sharedWith holding only Bo. Each change is confirmed by polling
 * Parse, the Activities class or the recorded pushes. A reopened screen has to show the saved
 * switch states. The last test checks visibility alone: prohibitions in the user's settings and a
 * group type each set chosen rows to GONE.
 */
package com.sybevex.android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.sybevex.android.ui.camera.CaptureActivity;
import com.sybevex.android.ui.camera.EditPhotoActivity;
import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.hashtags.HashtagDescriptionActivity;
import com.sybevex.android.ui.hashtags.HashtagSettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Group settings. The owner mutes pushes, sets the admin-only switches, renames the group,
 * changes its description and cover and hands it to another member, each stored on Parse and shown
 * after a reopen; a member leaves; the owner leaving hands the group on; the owner deletes it with
 * its photos; group types and prohibitions hide what they forbid.
 */
@RunWith(RobolectricTestRunner.class)
public class HashtagSettingsTest {

    /**
     * Casts to Switch, so it throws if the id names some other kind of view.
     */
    private static boolean checked(Activity settings, int id) {
        return ((Switch) settings.findViewById(id)).isChecked();
    }

    /**
     * Returns View.VISIBLE, View.INVISIBLE or View.GONE, which the tests compare directly.
     */
    private static int shown(Activity settings, int id) {
        return settings.findViewById(id).getVisibility();
    }

    @Test
    public void ownerChangesSettingsShownAfterAReopen() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        String anna = Groups.user("Anna", "Ek");
        String choir = Groups.group("Choir", me, anna, Groups.user("Bo", "Lund"));
        // Anna is made an admin straight on Parse before the screen opens, so the owner handover
        // at the end can show the admins list being emptied.
        LocalServers.parse("PUT", "/classes/Hashtag/" + choir, "{\"admins\":" + Groups.users(anna) + "}");
        MainActivity main = Groups.groupsTab();
        HashtagSettingsActivity settings = Groups.settings(main, "Choir");

        // Each click flips one switch. Flipping notifications mutes them, which puts the owner
        // into mutedPushNotifications rather than clearing a boolean.
        Screens.click(settings, R.id.hashtag_notifications);
        Screens.click(settings, R.id.hashtag_admin_only_add_member);
        Screens.click(settings, R.id.hashtag_admin_only_post);
        Screens.click(settings, R.id.hashtag_admin_only_comment);
        // This waits only on the last switch's field and then reads the other two from that same
        // stored object.
        Looping.until(() -> Groups.stored("Hashtag", choir).optBoolean("adminCommentOnly"));
        JSONObject stored = Groups.stored("Hashtag", choir);
        assertTrue(stored.getBoolean("adminInviteOnly") && stored.getBoolean("adminPostOnly"));
        assertEquals("[" + me + "]", Groups.ids(stored, "mutedPushNotifications").toString());

        Groups.clickText(settings, "Change name");
        // The dialog's text field is found by the current name it is filled with, then
        // overwritten.
        Groups.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choir").setText("Chorus");
        Groups.confirm(BUTTON_POSITIVE);
        Looping.until(() -> "Chorus".equals(Groups.stored("Hashtag", choir).optString("name")));
        Looping.until(() -> "Name changed".equals(ShadowToast.getTextOfLatestToast()));

        Groups.clickText(settings, "Change description");
        HashtagDescriptionActivity description = Screens.next(settings, HashtagDescriptionActivity.class);
        ((EditText) description.findViewById(R.id.hashtag_description)).setText("We sing on Fridays");
        Screens.click(description, R.id.hashtag_description_save);
        Looping.until(description::isFinishing);
        assertEquals("We sing on Fridays", Groups.stored("Hashtag", choir).getString("introText"));
        // Exactly one introTextUpdated activity shows that one save wrote one activity.
        assertEquals(1, Groups.find("Activities", "{\"type\":\"introTextUpdated\",\"hashtag\":" + Groups.pointer("Hashtag", choir) + "}").length());
        // The push text carries the new name "Chorus" because the rename above was stored first.
        Looping.until(() -> !Groups.recorded("push.jsonl", "Signe Berg edited Chorus", me).isEmpty());

        // The cover: the library picker's part is the run's, handing back a picture.
        Groups.clickText(settings, "Change group photo");
        // Item 1 of the photo-source dialog leads to the library path, which opens
        // CaptureActivity.
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        CaptureActivity capture = Screens.next(settings, CaptureActivity.class);
        // CaptureActivity asks the system for content, and the test answers that request itself
        // with a file URI.
        Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = File.createTempFile("cover", ".jpg");
        // A small green JPEG is written so the edit screen has a real image to decode.
        java.nio.file.Files.write(picture.toPath(), Groups.jpeg(java.awt.Color.GREEN));
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        EditPhotoActivity edit = Screens.next(capture, EditPhotoActivity.class);
        Screens.click(edit, R.id.toolbar_right);
        Looping.until(edit::isFinishing);
        // Results go back one screen at a time, edit to capture and capture to settings. Each
        // screen finishes only after it gets its result, so this order is needed.
        Screens.returnResult(edit, capture);
        Looping.until(capture::isFinishing);
        Screens.returnResult(capture, settings);
        Looping.until(() -> Groups.stored("Hashtag", choir).has("cover"));
        String cover = Groups.stored("Hashtag", choir).getJSONObject("cover").getString("objectId");
        // The cover is a pointer to a Photo, and the upload must have made that Photo's thumbnail
        // as well.
        assertTrue(Groups.stored("Photo", cover).has("thumbnailFile"));

        // The group is reopened from the main list so its name, description and switches come from
        // storage, not from the screen that set them.
        Groups.clickRow(main, Groups.rowOf(main, "Choir"));
        HashtagActivity group = Screens.next(main, HashtagActivity.class);
        Groups.shown(group.findViewById(R.id.toolbar_title), "Chorus");
        Groups.shown(group.findViewById(R.id.hashtag_detail_description), "We sing on Fridays");
        Groups.clickText(group, "Settings");
        HashtagSettingsActivity reopened = Screens.next(group, HashtagSettingsActivity.class);
        // Unchecked here means muted, matching the owner's id stored in mutedPushNotifications.
        assertFalse(checked(reopened, R.id.hashtag_notifications));
        assertTrue(checked(reopened, R.id.hashtag_admin_only_add_member));
        assertTrue(checked(reopened, R.id.hashtag_admin_only_post));
        assertTrue(checked(reopened, R.id.hashtag_admin_only_comment));

        Groups.clickText(reopened, "Change group owner");
        // The owner picker is a fragment found by its tag, and its list holds the members by name.
        View sheet = reopened.getSupportFragmentManager().findFragmentByTag("HashtagChangeGroupOwnerDialogFragment").getView();
        Screens.click((View) Groups.shown(sheet.findViewById(R.id.list), "Anna Ek").getParent());
        Looping.until(reopened::isFinishing);
        // The handover swaps the two users: Anna becomes createdBy and leaves sharedWith, the old
        // owner joins sharedWith, and admins ends up empty.
        stored = Groups.stored("Hashtag", choir);
        assertEquals(anna, stored.getJSONObject("createdBy").getString("objectId"));
        assertTrue(Groups.ids(stored, "sharedWith").contains(me));
        assertFalse(Groups.ids(stored, "sharedWith").contains(anna));
        assertEquals("[]", Groups.ids(stored, "admins").toString());
    }

    @Test
    public void aMemberLeavesAndTheOwnerLeavingHandsTheGroupOn() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        String anna = Groups.user("Anna", "Ek");
        String bo = Groups.user("Bo", "Lund");
        // Anna owns Choir here, so Signe is only a member and has no delete row.
        String choir = Groups.group("Choir", anna, me, bo);
        String band = Groups.group("Band", me, bo);
        MainActivity main = Groups.groupsTab();

        HashtagSettingsActivity member = Groups.settings(main, "Choir");
        assertEquals(View.GONE, shown(member, R.id.hashtag_delete_hashtag_holder));
        Groups.clickText(member, "Leave group");
        Groups.confirm(BUTTON_POSITIVE);
        Looping.until(member::isFinishing);
        assertEquals("[" + bo + "]", Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").toString());
        Looping.until(() -> !Groups.recorded("push.jsonl", "Signe Berg left Choir", me).isEmpty());
        // Leaving writes one leftHashtag activity, besides the push and the sharedWith change.
        assertEquals(1, Groups.find("Activities", "{\"type\":\"leftHashtag\",\"hashtag\":" + Groups.pointer("Hashtag", choir) + "}").length());

        HashtagSettingsActivity owner = Groups.settings(main, "Band");
        Groups.clickText(owner, "Leave group");
        Groups.confirm(BUTTON_POSITIVE);
        Looping.until(owner::isFinishing);
        JSONObject stored = Groups.stored("Hashtag", band);
        // Bo was the only member, so the owner leaving makes Bo the creator and leaves sharedWith
        // empty.
        assertEquals(bo, stored.getJSONObject("createdBy").getString("objectId"));
        assertEquals("[]", Groups.ids(stored, "sharedWith").toString());
        Looping.until(() -> !Groups.recorded("push.jsonl", "Bo Lund is now an admin of Band", me).isEmpty());
    }

    @Test
    public void ownerDeletesTheGroupWithItsPhotos() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        String choir = Groups.group("Choir", me);
        String band = Groups.group("Band", me);
        String onlyChoir = Groups.photo(me, choir);
        // One photo is only in Choir and one is in both groups, so the delete has to tell the two
        // apart.
        String both = Groups.photo(me, choir, band);
        MainActivity main = Groups.groupsTab();

        HashtagSettingsActivity settings = Groups.settings(main, "Choir");
        Groups.clickText(settings, "Delete group");
        Groups.confirm(BUTTON_POSITIVE);
        Looping.until(settings::isFinishing);
        // The settings screen finishes with result code 2, not RESULT_OK.
        assertEquals(2, shadowOf(settings).getResultCode());
        assertEquals(0, Groups.find("Hashtag", "{\"objectId\":\"" + choir + "\"}").length());
        assertEquals(0, Groups.find("Photo", "{\"objectId\":\"" + onlyChoir + "\"}").length());
        // A photo shared with another group survives, and only the deleted group is removed from
        // its hashtagsArray.
        assertEquals("[" + band + "]", Groups.ids(Groups.stored("Photo", both), "hashtagsArray").toString());
    }

    @Test
    public void groupTypesAndProhibitionsHideWhatTheyForbid() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        // These two prohibitions hide the delete and rename rows even for the owner of a plain
        // group, while leave and description stay.
        LocalServers.setUserSettings(me, "{\"prohibitions\":[\"CannotDeleteGroup\",\"CannotChangeGroupName\"]}");
        String bo = Groups.user("Bo", "Lund");
        Groups.group("Choir", me, bo);
        String school = Groups.group("Class 2B", me, bo);
        // groupType is set directly on Parse. With it set, six rows are hidden but the
        // change-photo row stays.
        LocalServers.parse("PUT", "/classes/Hashtag/" + school, "{\"groupType\":\"school-class\"}");
        MainActivity main = Groups.groupsTab();

        HashtagSettingsActivity plain = Groups.settings(main, "Choir");
        assertEquals(View.GONE, shown(plain, R.id.hashtag_delete_hashtag_holder));
        assertEquals(View.GONE, shown(plain, R.id.hashtag_edit_name_holder));
        assertEquals(View.VISIBLE, shown(plain, R.id.hashtag_leave_hashtag_holder));
        assertEquals(View.VISIBLE, shown(plain, R.id.hashtag_edit_description_holder));

        HashtagSettingsActivity typed = Groups.settings(main, "Class 2B");
        int[] hidden = {R.id.hashtag_leave_hashtag_holder, R.id.hashtag_edit_description_holder, R.id.hashtag_change_group_owner_holder,
                R.id.hashtag_admin_only_add_member_holder, R.id.hashtag_admin_only_post_holder, R.id.hashtag_admin_only_comment_holder};
        for (int id : hidden) assertEquals(View.GONE, shown(typed, id));
        assertEquals(View.VISIBLE, shown(typed, R.id.hashtag_change_photo_holder));
    }
}
