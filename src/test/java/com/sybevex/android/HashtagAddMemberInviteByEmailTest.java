/*
 * Drives the invite-by-e-mail screen for a new group with three addresses. The first is malformed
 * and the screen rejects it at once. The second the backend cannot mail, so it is refused after
 * the request. The third, a fresh address, is mailed. Each attempt is checked by the toast shown
 * or by the lines in mail.jsonl.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.sybevex.android.ui.hashtags.HashtagAddMemberInviteByEmailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A member has the backend mail an invitation to a group to an e-mail address: the mail
 * carries the accept link; an address the screen or the backend can't mail gets the screen's
 * message.
 */
@RunWith(RobolectricTestRunner.class)
public class HashtagAddMemberInviteByEmailTest {

    @Test
    public void mailsAnInviteAndRefusesAddressesItCannotMail() throws Exception {
        String me = LocalServers.signUp("Signe", "Berg").getObjectId();
        Groups.group("Choir", me);
        android.app.Activity addMember = Groups.addMemberScreen("Choir");
        Groups.tapInvite(addMember, "Invite by e-mail");
        HashtagAddMemberInviteByEmailActivity invite = Screens.next(addMember, HashtagAddMemberInviteByEmailActivity.class);
        EditText email = invite.findViewById(R.id.editEmail);

        email.setText("bo@");
        Groups.clickText(invite, "Send invitation");
        // The screen rejects this address itself, so the toast is already there without any wait.
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast, so the wait below can only end on a new one.
        ShadowToast.reset();
        email.setText("bo@nowhere.invalid");
        Groups.clickText(invite, "Send invitation");
        // This address passes the screen's check and is refused later, so the same toast must be
        // waited for.
        Looping.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        // Nothing reached the mail log for the refused address.
        assertTrue(Groups.recorded("mail.jsonl", "bo@nowhere.invalid").isEmpty());

        // A fresh address in each run, so the search of mail.jsonl finds only this run's mail, and
        // exactly one.
        String address = Groups.unique("bo") + "@example.com";
        email.setText(address);
        Groups.clickText(invite, "Send invitation");
        AlertDialog sent = (AlertDialog) Screens.alert();
        Groups.assertText("Invitation sent", sent.findViewById(androidx.appcompat.R.id.alertTitle));
        List<JSONObject> mails = Groups.recorded("mail.jsonl", "\"to\":\"" + address + "\"");
        assertEquals(1, mails.size());
        assertEquals("Signe Berg invited you to Choir on Sybevex", mails.get(0).getString("subject"));
        // (?s) lets .* cross the line breaks of the mail text, and \d+ is the invite's number.
        assertTrue(mails.get(0).getString("text").matches("(?s).*sybevex://backend/api/invites/v1/invites/\\d+/accept.*"));
    }
}
