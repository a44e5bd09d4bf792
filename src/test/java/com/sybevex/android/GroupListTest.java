/*
 * Checks the groups tab of the main screen against users, groups and settings seeded on the local
 * Parse server. The first test expects five feature rows from the settings' modules at positions 0
 * to 4. They are followed by the header with a visible new-group button, and then the groups by
 * name. It also follows the last feature row into the web view. The second test gives a user no
 * modules, no groups and a create prohibition, then waits for the empty view and a hidden create
 * button.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sybevex.android.ui.account.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The groups tab lists my groups, by name, each with its member line, photo count and cover,
 * below the feature rows the user settings give and the header with the new-group button; the SKA
 * row opens its web page with the user's auth. Without groups the empty view shows, and a user
 * who may not create groups gets no create button.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest {

    @Test
    public void listsGroupsBelowTheFeatureRows() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        // These five modules, in this order, are expected as list rows 0 to 4 below.
        LocalServers.setUserSettings(me, "{\"modules\":[\"presence\",\"schedule\",\"calendar\",\"menu\",\"ska\"],\"roles\":[\"teacher\"]}");
        String anna = Groups.user("Anna", "Ek");
        String bo = Groups.user("Bo", "Lund");
        String choir = Groups.group("Choir", anna, me, bo);
        String photo = Groups.photo(anna, choir);
        // Sets the uploaded photo as Choir's cover, so its row later shows a bitmap.
        LocalServers.parse("PUT", "/classes/Hashtag/" + choir, "{\"cover\":" + Groups.pointer("Photo", photo) + "}");
        Groups.group("Band", me);

        MainActivity main = Groups.groupsTab();
        ListView list = main.findViewById(R.id.hashtag_list);
        String[] features = {"Presence", "Schedule", "Calendar", "Food menu", "Child documentation"};
        // Feature rows fill positions 0 to 4 in module order; the header comes after them, and the
        // groups start at 6.
        for (int i = 0; i < features.length; i++) assertEquals(i, Groups.rowOf(main, features[i]));
        View header = Groups.row(list, Groups.rowOf(main, "Your groups"));
        assertEquals(View.VISIBLE, header.findViewById(R.id.new_group_button).getVisibility());
        // Band was created after Choir yet comes first, so the list orders groups by name.
        assertEquals(6, Groups.rowOf(main, "Band"));
        assertEquals(7, Groups.rowOf(main, "Choir"));

        View band = Groups.row(list, 6);
        Groups.assertText("You", band.findViewById(R.id.hashtag_list_item_user));
        // The photo count fills in after the row is bound, so each poll fetches the row anew
        // instead of keeping the first view.
        Looping.until(() -> Groups.withText(Groups.row(list, 6), "0 photos") != null);
        View choirRow = Groups.row(list, 7);
        // The member line puts the current user first as You, then Anna, the owner, then Bo.
        Groups.assertText("You, Anna, Bo", choirRow.findViewById(R.id.hashtag_list_item_user));
        Looping.until(() -> Groups.withText(Groups.row(list, 7), "1 photo") != null);
        ImageView cover = Groups.row(list, 7).findViewById(R.id.hashtag_list_item_img);
        Looping.until(() -> cover.getDrawable() instanceof BitmapDrawable);

        // Row 4 is the fifth feature, the one from the ska module; its page is opened with a flag
        // asking for the user's auth.
        Groups.clickRow(main, 4);
        Intent web = Screens.nextIntent();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://web.example/ska", web.getStringExtra("url"));
        assertEquals("SKA", web.getStringExtra("title"));
        assertTrue(web.getBooleanExtra("injectAuth", false));
    }

    @Test
    public void showsTheEmptyViewWithoutCreateForAUserWhoMayNotCreateGroups() throws Exception {
        String me = LocalServers.signUp("Ivar", "Holm").getObjectId();
        LocalServers.setUserSettings(me, "{\"modules\":[],\"prohibitions\":[\"CannotCreateGroup\"]}");

        MainActivity main = (MainActivity) Screens.startApp();
        Screens.click(main, R.id.tab_hashtags);
        View empty = main.findViewById(R.id.empty);
        Looping.until(() -> empty.getVisibility() == View.VISIBLE);
        View create = main.findViewById(R.id.hashtags_create_button);
        // Both the create button and the list are INVISIBLE, not GONE, once the empty state
        // settles.
        Looping.until(() -> create.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.hashtag_list).getVisibility());
    }
}
