/*
 * Follows a group owner sharing invites from the invite screen, once with the new-invites feature
 * toggle and once with no toggles. With the toggle, the SMS, e-mail and clipboard shares each
 * carry a backend accept link. The link's number is looked up in the backend's invites table to
 * check its share method. With no toggles, the SMS carries a Branch short link. The test resolves
 * it over HTTP, builds the intent a tap would send, and starts the app as a second user, who lands
 * in the group as a member. inviteScreen signs up the owner, sets the toggles, makes the group and
 * opens the screen; link pulls the first match of a pattern out of a text.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.hashtags.HashtagAddMemberInviteActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A member invites people to a group by SMS, by e-mail or with a copied link. With the backend
 * invites on, each share carries a backend invite link made for its channel; with them off, a
 * Branch link, which opens the group for whoever taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class HashtagAddMemberInviteTest {

    /**
     * Fails with the whole text as the message when the pattern is absent; otherwise returns only
     * the matched part.
     */
    private static String link(String text, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        assertTrue(text, m.find());
        return m.group();
    }

    private static HashtagAddMemberInviteActivity inviteScreen(String toggles) throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        // The toggles go into the settings as given, so callers pass a JSON array as text.
        LocalServers.setUserSettings(me, "{\"featureToggles\":" + toggles + "}");
        Groups.group("Choir", me);
        android.app.Activity addMember = Groups.addMemberScreen("Choir");
        Groups.tapInvite(addMember, "Invite by SMS or link");
        return Screens.next(addMember, HashtagAddMemberInviteActivity.class);
    }

    @Test
    public void sharesBackendInviteLinksBySmsEmailAndLink() throws Exception {
        HashtagAddMemberInviteActivity invite = inviteScreen("[\"new-invites\"]");
        // The \d+ part is the invite's number, read back below to find its stored row.
        String backendLink = "sybevex://backend/api/invites/v1/invites/\\d+/accept";

        Groups.clickText(invite, "Invite by SMS");
        Intent sms = Screens.nextIntent();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.startsWith("Hi, I'm inviting you to the private group Choir on Sybevex."));
        assertTrue(body, body.endsWith("- sent by Signe Berg"));
        String bySms = link(body, backendLink);

        Groups.clickText(invite, "Invite by email");
        // The share started for e-mail carries the mail intent in EXTRA_INTENT, so the inner
        // intent holds the address, subject and text.
        Intent mail = Screens.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromParts("mailto", "", null), mail.getData());
        assertEquals("You are invited to a group on Sybevex", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String byMail = link(mail.getStringExtra(Intent.EXTRA_TEXT), backendLink);

        Groups.clickText(invite, "Copy invite link");
        ClipboardManager clipboard = (ClipboardManager) ApplicationProvider.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        Looping.until(() -> clipboard.hasPrimaryClip());
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // matches needs the whole clip to be the link, with no text around it.
        assertTrue(copied, copied.matches(backendLink));
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        JSONObject invites = Groups.backendTable("invites");
        // Links and channels pair by index, in the order the shares were made above.
        String[] links = {bySms, byMail, copied};
        String[] channels = {"sms", "email", "link"};
        for (int i = 0; i < links.length; i++) {
            // Keeps only the digits between invites/ and /accept; for example …/invites/12/accept
            // gives 12, the key in the invites table.
            String id = links[i].replaceAll(".*/invites/(\\d+)/accept", "$1");
            assertEquals(channels[i], invites.getJSONObject(id).getString("shareMethod"));
        }
    }

    @Test
    public void sharesABranchLinkThatOpensTheGroup() throws Exception {
        HashtagAddMemberInviteActivity invite = inviteScreen("[]");
        String me = com.parse.ParseUser.getCurrentUser().getObjectId();
        Groups.clickText(invite, "Invite by SMS");
        String body = Screens.nextIntent().getStringExtra("sms_body");
        assertTrue(body, body.startsWith("Hi, I'm inviting you to the private group Choir on Sybevex."));
        // \w+ stops at the first character that is not a letter, digit or underscore, so the match
        // ends with the short link's code.
        String shortLink = link(body, "https://sybevex.app.link/\\w+");

        // The browser's part: Branch sends the tap to the app's scheme with the link's deep-link path.
        Request read = new Request.Builder().url("https://api2.branch.io/v1/url?branch_key=key_live_local&url=" + shortLink).build();
        JSONObject data;
        try (Response response = new OkHttpClient().newCall(read).execute()) {
            // The link's data holds the share texts, the deep-link path, the click id and the
            // group's hashtag_id used below.
            data = new JSONObject(response.body().string()).getJSONObject("data");
        }
        assertEquals("Invitation to Choir", data.getString("$og_title"));
        assertEquals("Join the private group Choir in Sybevex app.", data.getString("$og_description"));
        // The tap becomes a view intent on the app's scheme, with the deep-link path and the click
        // id passed as link_click_id.
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse("sybevex://" + data.getString("$deeplink_path") + "?link_click_id=" + data.getString("~id")));

        // Bo taps it on his phone, where the app starts afresh (Branch as in a new process).
        com.parse.ParseUser.logOut();
        String bo = LocalServers.signUp("Bo", "Lund").getObjectId();
        io.branch.referral.BranchTestReset.destroy();
        io.branch.referral.Branch.getAutoInstance(ApplicationProvider.getApplicationContext());
        // MainActivity is built with the tap as its starting intent and taken through setup; the
        // group screen is expected to open next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        HashtagActivity group = Screens.next(main, HashtagActivity.class);
        Groups.assertText("Choir", group.findViewById(R.id.toolbar_title));
        String choir = data.getString("hashtag_id");
        // hashtag_id from the link data names the group, and Bo's presence in its sharedWith shows
        // the tap made him a member.
        assertTrue(Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").contains(bo));
        // Exactly one push line, matched by the owner's id, tells of Bo joining.
        Looping.until(() -> Groups.recorded("push.jsonl", "Bo Lund joined Choir", me).size() == 1);
    }
}
