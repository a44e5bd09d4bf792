/*
 * Takes a signed-up user through the account screen. It checks the name and e-mail shown, edits
 * first name and e-mail in AccountEdit and saves. It waits until the account screen shows the new
 * address, picks a new photo, and checks the user object stored on Parse.
 */
package com.sybevex.android.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.login.LoginSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account screen shows name and e-mail; editing them and the photo saves on Parse. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void showsAndEditsNameEmailAndPhoto() throws Exception {
        ParseUser user = LocalServers.signUp("Lena", "Dahl");
        AccountActivity account = LoginSteps.accountScreen();
        assertEquals("Lena", LoginSteps.text(account, R.id.account_firstname));
        assertEquals("Dahl", LoginSteps.text(account, R.id.account_lastname));
        assertEquals(user.getUsername(), LoginSteps.text(account, R.id.account_email));

        Screens.click(account, R.id.account_img_edit);
        AccountEdit edit = Screens.next(account, AccountEdit.class);
        LoginSteps.awaitUserFetch();
        // nanoTime makes the address differ on each run, so no user from an earlier run already
        // holds it.
        String address = "lena." + System.nanoTime() + "@example.com";
        // The spaces around the name are trimmed on save, as the checks below on screen and on
        // Parse show.
        LoginSteps.type(edit, R.id.account_firstname, " Lena Maria ");
        LoginSteps.type(edit, R.id.account_email, address);
        assertEquals(LoginSteps.string(R.string.saved), LoginSteps.toastAfter(() -> Screens.click(edit, R.id.toolbar_right)));
        assertTrue(edit.isFinishing());
        // The account screen shows the change only after it refreshes, so the test waits for the
        // new address.
        Looping.until(() -> LoginSteps.text(account, R.id.account_email).equals(address));
        assertEquals("Lena Maria", LoginSteps.text(account, R.id.account_firstname));

        LoginSteps.choosePhoto(account, R.id.account_img);
        JSONObject stored = LoginSteps.storedUser(user.getObjectId(), "thumbnailProfilePicture", "");
        // The stored name is the edited first name and the last name joined by a space.
        assertEquals("Lena Maria Dahl", stored.getString("name"));
        assertEquals(address, stored.getString("email"));
        assertTrue(stored.has("profilePicture"));
    }
}
