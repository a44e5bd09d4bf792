/*
 * Opens MainActivity with ACTION_VIEW intents carrying invite links and checks what each link
 * stores on Parse. A backend link adds the signed-up user to the group's sharedWith, records one
 * joinedHashtag activity, pushes to the owner and opens the group. Before login, the same link
 * sends MainActivity to Splash. After a full email-and-password login it is accepted, and the
 * inviteBackendPath preference ends up empty. A group link consumes its Invite and is not accepted
 * again after a lifecycle cycle. A photo link turns the invite code in the caption into a tag of
 * the user.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.parse.ParseUser;
import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.login.LoginActivity;
import com.sybevex.android.ui.login.LoginEmailActivity;
import com.sybevex.android.ui.login.LoginPasswordActivity;
import com.sybevex.android.ui.login.WelcomeActivity;
import com.sybevex.android.ui.photo.PhotoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Invite links open MainActivity. A backend invite link (made by the backend's invites API)
 * joins the group and opens it, once; a link tapped before login is kept and accepted when the
 * user has logged in; a group link (with its Parse invite) and a photo link are accepted too.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteLinkTest {

    /**
     * Builds the intent a tapped link would bring, with no extras.
     */
    private static Intent tap(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void backendLinkJoinsAndOpensTheGroupOnce() throws Exception {
        String anna = Groups.user("Anna", "Ek");
        String choir = Groups.group("Choir", anna);
        String link = Groups.inviteLink(anna, choir);
        // Signe signs up after the link is made, so she is the current user when MainActivity
        // handles it.
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();

        HashtagActivity group = Screens.next(Robolectric.buildActivity(MainActivity.class, tap(link)).setup().get(), HashtagActivity.class);
        Groups.assertText("Choir", group.findViewById(R.id.toolbar_title));
        assertTrue(Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").contains(me));
        // Exactly one joinedHashtag activity, so handling the link once writes once.
        assertEquals(1, Groups.find("Activities", "{\"type\":\"joinedHashtag\",\"hashtag\":" + Groups.pointer("Hashtag", choir) + "}").length());
        JSONObject push = Groups.recorded("push.jsonl", "Signe Berg joined Choir", anna).get(0);
        // The join push goes only to the owner, not to the joining user.
        assertEquals("[\"" + anna + "\"]", push.getJSONArray("users").toString());
    }

    @Test
    public void backendLinkBeforeLoginIsAcceptedAfterLogin() throws Exception {
        String anna = Groups.user("Anna", "Ek");
        String choir = Groups.group("Choir", anna);
        ParseUser me = LocalServers.signUp("Signe", "Berg");
        // With no current user, MainActivity sends the link on to Splash instead of accepting it.
        ParseUser.logOut();

        Robolectric.buildActivity(MainActivity.class, tap(Groups.inviteLink(anna, choir))).setup();
        Intent splash = Screens.nextIntent();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        // Each start of Splash routes to Welcome with a cleared task: one Welcome remains.
        while (shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity() != null) { }
        WelcomeActivity welcome = Screens.next(Robolectric.buildActivity(Splash.class, splash).setup().get(), WelcomeActivity.class);
        Screens.click(welcome, R.id.login_button);
        Activity options = Screens.next(welcome, LoginActivity.class);
        Screens.click(options, R.id.loginEmailButton);
        LoginEmailActivity email = Screens.next(options, LoginEmailActivity.class);
        ((EditText) email.findViewById(R.id.login_email_edit_text)).setText(me.getUsername());
        Screens.click(email, R.id.login_email_next_button);
        LoginPasswordActivity login = Screens.next(email, LoginPasswordActivity.class);
        ((EditText) login.findViewById(R.id.login_password_input)).setText("password-1");
        Screens.click(login, R.id.login_password_next);
        // Reaching MainActivity after login is where the kept link gets accepted.
        Screens.next(login, MainActivity.class);
        assertTrue(Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").contains(me.getObjectId()));
        // The pending link is stored under inviteBackendPath. Empty here means it was used and
        // cleared, so it will not be accepted again.
        assertEquals("", SybevexActivity.getPreferences(login).getString("inviteBackendPath", ""));
    }

    @Test
    public void groupAndPhotoLinksAreAccepted() throws Exception {
        String anna = Groups.user("Anna", "Ek");
        String choir = Groups.group("Choir", anna);
        // The Invite row is made straight through Parse's REST API and points at the group.
        String invite = new JSONObject(LocalServers.parse("POST", "/classes/Invite", "{\"hashtag\":" + Groups.pointer("Hashtag", choir) + "}")).getString("objectId");
        String photo = Groups.photo(anna, choir);
        // The caption and the invites array both carry the code p1x2, which the photo link names.
        LocalServers.parse("PUT", "/classes/Photo/" + photo, "{\"comment\":\"With p1x2 at the concert\",\"invites\":[\"p1x2\"]}");
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();

        // The group link's path is the Invite's objectId followed by the group's objectId.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap("sybevex://invite.photoapp.example/" + invite + "/" + choir)).setup();
        HashtagActivity group = Screens.next(main.get(), HashtagActivity.class);
        Groups.assertText("Choir", group.findViewById(R.id.toolbar_title));
        assertTrue(Groups.ids(Groups.stored("Hashtag", choir), "sharedWith").contains(me));
        // Accepting the link deletes its Invite row.
        assertEquals(0, Groups.find("Invite", "{\"objectId\":\"" + invite + "\"}").length());
        // Back from the group, the link is not accepted again: the group opened once.
        main.pause().stop().restart().start().resume();
        Looping.until(() -> true);
        assertTrue(shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity() == null);

        // The photo link as a Branch link's deep-link path hands it, without the scheme
        MainActivity again = Robolectric.buildActivity(MainActivity.class, tap("photoinvite.photoapp.example/" + photo + "/p1x2")).setup().get();
        PhotoActivity shown = Screens.next(again, PhotoActivity.class);
        assertEquals(photo, shown.getIntent().getStringExtra("ID"));
        JSONObject stored = Groups.stored("Photo", photo);
        // The caption's code is replaced by the user's mention, the user is added to taggedUsers,
        // and the code leaves invites.
        assertEquals("With @signeberg at the concert", stored.getString("comment"));
        assertEquals("[" + me + "]", Groups.ids(stored, "taggedUsers").toString());
        assertFalse(stored.getJSONArray("invites").toString().contains("p1x2"));
    }
}
