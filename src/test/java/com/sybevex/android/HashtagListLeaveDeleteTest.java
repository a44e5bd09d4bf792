package com.sybevex.android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A long press on a group of the groups list offers to leave it (a member) or delete it (its
 * owner); once confirmed, the member is out of the group, the owner's group is gone with its
 * photos, and the list no longer shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class HashtagListLeaveDeleteTest {

    /** Long-presses the group's row, taps the action it slides out and confirms it. */
    private static void longPressAndConfirm(MainActivity main, String group, String action) throws Exception {
        ListView list = main.findViewById(R.id.hashtag_list);
        int position = Groups.rowOf(main, group);
        View row = Groups.row(list, position);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        Groups.assertText(action, row.findViewById(R.id.hashtag_list_item_delete));
        Screens.click(row.findViewById(R.id.hashtag_list_item_delete));
        Groups.confirm(BUTTON_POSITIVE);
    }

    private static boolean listed(MainActivity main, String group) {
        ListView list = main.findViewById(R.id.hashtag_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Groups.withText(Groups.row(list, i), group) != null) return true;
        }
        return false;
    }

    @Test
    public void leavesAMembersGroupAndDeletesAnOwnGroup() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        String bo = Groups.user("Bo", "Lund");
        String choir = Groups.group("Choir", Groups.user("Anna", "Ek"), me, bo);
        String band = Groups.group("Band", me);
        String photo = Groups.photo(me, band);
        MainActivity main = Groups.groupsTab();

        longPressAndConfirm(main, "Choir", "Leave");
        Looping.until(() -> !listed(main, "Choir"));
        assertEquals("[" + bo + "]", Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").toString());
        Looping.until(() -> !Groups.recorded("push.jsonl", "Signe Berg left Choir", me).isEmpty());

        longPressAndConfirm(main, "Band", "Delete");
        Looping.until(() -> !listed(main, "Band"));
        assertEquals(0, Groups.find("Hashtag", "{\"objectId\":\"" + band + "\"}").length());
        assertEquals(0, Groups.find("Photo", "{\"objectId\":\"" + photo + "\"}").length());
    }
}
