/*
 * Plays the owner of a three-person group through the group's members tab. The owner makes a
 * member admin, removes that role and then removes another member, and each change is checked
 * against the group as Parse stores it. tapMember finds the member's row by name, taps it and
 * returns the dialog that opens; choose taps an item of that dialog by its label. Only the removal
 * asks for a further confirmation, and it leaves a push record for the removed member in
 * push.jsonl.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sybevex.android.ui.hashtags.HashtagActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The owner makes a member admin, removes the admin role again and removes a member from the
 * group's members tab; each change is stored on Parse, and the removed member gets a push.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    /** Taps the member's row in the members tab and answers the dialog it opens. */
    private static AlertDialog tapMember(HashtagActivity group, String name) throws Exception {
        // The members list is found in the fragment tagged MEMBERS_FRAG_TAG, so the members tab
        // must already be open.
        ListView members = group.getSupportFragmentManager().findFragmentByTag("MEMBERS_FRAG_TAG").getView().findViewById(R.id.list);
        // Waits, laying the list out, until a row shows the name; rows become children only after
        // layout.
        Groups.shown(members, name);
        for (int i = 0; i < members.getChildCount(); i++) {
            View row = members.getChildAt(i);
            // Each row showing the name is tapped, so the name must belong to a single member of
            // the group.
            if (Groups.withText(row, name) != null) Screens.click(row.findViewById(R.id.member_list_item_holder));
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, String item) throws Exception {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i).toString())) {
                // Clicks through the ListView so the dialog's own item listener runs; both
                // position and id are given as i.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                Looping.until(() -> true);
                return;
            }
        }
        // Reached only when no item's text equals the label, so the test fails and names the
        // missing item.
        throw new AssertionError("no item " + item);
    }

    @Test
    public void ownerChangesAdminsAndRemovesAMember() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        String anna = Groups.user("Anna", "Ek");
        String bo = Groups.user("Bo", "Lund");
        String choir = Groups.group("Choir", me, anna, bo);
        MainActivity main = Groups.groupsTab();
        Groups.clickRow(main, Groups.rowOf(main, "Choir"));
        HashtagActivity group = Screens.next(main, HashtagActivity.class);
        // The tap goes to the parent of the members view, which holds the click.
        Screens.click((View) group.findViewById(R.id.hashtag_detail_members).getParent());

        choose(tapMember(group, "Anna Ek"), "Make admin");
        // Polls Parse until the admins array holds exactly Anna's id.
        Looping.until(() -> admins(choir).equals(Arrays.asList(anna)));

        choose(tapMember(group, "Anna Ek"), "Remove as admin");
        Looping.until(() -> admins(choir).isEmpty());

        choose(tapMember(group, "Bo Lund"), "Remove from group");
        // Only the removal asks for confirmation, which the positive button gives.
        Groups.confirm(DialogInterface.BUTTON_POSITIVE);
        Looping.until(() -> !Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").contains(bo));
        // Only Bo leaves the group; Anna stays in sharedWith.
        assertTrue(Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").contains(anna));
        Looping.until(() -> !Groups.recorded("push.jsonl", "Signe Berg removed you from Choir", me).isEmpty());
        JSONObject push = Groups.recorded("push.jsonl", "Signe Berg removed you from Choir", me).get(0);
        // The push line matched by the text and the owner's id is addressed to Bo alone.
        assertEquals("[\"" + bo + "\"]", push.getJSONArray("users").toString());
    }

    private static List<String> admins(String choir) {
        return Groups.ids(Groups.stored("Hashtag", choir), "admins");
    }
}
