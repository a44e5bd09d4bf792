package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListAdapter;

import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.hashtags.HashtagAddMemberActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The owner adds members to a group: one found by searching users by name (the backend's user
 * search over the Parse users), one from another of the owner's groups. Each is stored in the
 * group's members with its activity and a push to the members; a member already in the group
 * shows as such.
 */
@RunWith(RobolectricTestRunner.class)
public class HashtagAddMemberTest {

    /** Taps the Add button in the row of the user (laying the list out until the row shows). */
    private static void add(ExpandableListView list, String name) throws Exception {
        android.widget.TextView button = ((View) Groups.shown(list, name).getParent()).findViewById(R.id.member_list_item_add);
        Screens.click(button);
        Looping.until(() -> !button.getText().toString().startsWith("Adding"));
        assertTrue(button.getText().toString(), "Added Member".contains(button.getText()));
    }

    @Test
    public void addsASearchedUserAndOneFromAnotherGroup() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        String lund = Groups.unique("Lund");
        String bo = Groups.user("Bo", lund + "qvist");
        String cleo = Groups.user("Cleo", "Sand");
        String anna = Groups.user("Anna", lund);
        String choir = Groups.group("Choir", me, anna);
        Groups.group("Band", me, cleo);
        MainActivity main = Groups.groupsTab();
        Groups.rowOf(main, "Band");
        Groups.clickRow(main, Groups.rowOf(main, "Choir"));
        HashtagActivity group = Screens.next(main, HashtagActivity.class);
        Screens.click(group, R.id.hashtag_header_add_member);
        HashtagAddMemberActivity addMember = Screens.next(group, HashtagAddMemberActivity.class);
        ExpandableListView list = addMember.findViewById(R.id.hashtag_add_member_list);

        ((EditText) addMember.findViewById(R.id.hashtag_add_member_input)).setText(lund.toLowerCase());
        View annaRow = (View) Groups.shown(list, "Anna " + lund).getParent();
        Groups.assertText("Member", annaRow.findViewById(R.id.member_list_item_add));
        add(list, "Bo " + lund + "qvist");
        Looping.until(() -> Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").contains(bo));

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (Groups.withText(adapter.getGroupView(g, false, null, list), "Band") != null) list.expandGroup(g);
        }
        add(list, "Cleo Sand");
        Looping.until(() -> Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").contains(cleo));

        JSONArray activities = Groups.find("Activities", "{\"hashtag\":" + Groups.pointer("Hashtag", choir) + "}");
        Looping.until(() -> Groups.recorded("push.jsonl", "Signe Berg added Cleo Sand to Choir", me).size() == 1);
        assertEquals(2, activities.length());
        JSONObject added = activities.getJSONObject(0);
        assertEquals("joinedHashtag", added.getString("type"));
        assertEquals(me, added.getJSONObject("createdBy").getString("objectId"));
        assertTrue(Groups.ids(added, "toUsers").contains(anna));
        JSONObject push = Groups.recorded("push.jsonl", "Signe Berg added Bo " + lund + "qvist to Choir", me).get(0);
        assertTrue(push.getJSONArray("users").toString().contains(anna));
    }
}
