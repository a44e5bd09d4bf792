/*
 * Registers a new user through the e-mail, name, password and photo screens, checking each
 * screen's refusals before its success: a taken address, a short password and two passwords that
 * differ. The default locale is set to Turkish for the run and restored in englishAgain, since
 * Locale.setDefault holds for the whole JVM. At the end, the stored Parse user must hold the
 * lower-cased address, the joined name and both photo fields.
 */
package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.parse.ParseUser;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.SybevexActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** Register with e-mail, name, password and photo, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Runs after each test, failed ones too, so that the Turkish default never reaches the other
     * tests.
     */
    @After
    public void englishAgain() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void registersWithNamesPasswordAndPhoto() throws Exception {
        ParseUser taken = LoginSteps.passwordUser("Taken", "Already");
        // nanoTime keeps the address unused by earlier runs.
        String address = "sara.lind." + System.nanoTime() + "@example.com";
        // A phone in Turkish, whose own rules lower-case "I" to a dotless "ı"
        Locale.setDefault(new Locale("tr", "TR"));

        Activity welcome = Screens.startApp();
        Screens.click(welcome, R.id.register_button);
        RegisterEmailActivity email = Screens.next(welcome, RegisterEmailActivity.class);
        LoginSteps.type(email, R.id.register_email_edit_text, taken.getUsername());
        assertEquals(LoginSteps.string(R.string.register_username_taken),
                LoginSteps.toastAfter(() -> Screens.click(email, R.id.register_email_button)));
        // The address is upper-cased with Locale.ROOT and given a leading space, so the app must
        // trim it and lower-case it without the Turkish rules to store it as expected.
        LoginSteps.type(email, R.id.register_email_edit_text, " " + address.toUpperCase(Locale.ROOT));
        Screens.click(email, R.id.register_email_button);

        RegisterInfoActivity info = Screens.next(email, RegisterInfoActivity.class);
        LoginSteps.type(info, R.id.register_info_first_edit_text, "Sara");
        LoginSteps.type(info, R.id.register_info_last_edit_text, "Lund");
        Screens.click(info, R.id.register_info_button);

        RegisterPasswordActivity password = Screens.next(info, RegisterPasswordActivity.class);
        // "short" fails the length check before the two fields are compared.
        LoginSteps.type(password, R.id.register_password_1_edit_text, "short");
        assertEquals(LoginSteps.string(R.string.error_password_too_short),
                LoginSteps.toastAfter(() -> Screens.click(password, R.id.register_password_next_button)));
        LoginSteps.type(password, R.id.register_password_1_edit_text, "secret-1");
        // Two passwords of valid length that differ give the match error.
        LoginSteps.type(password, R.id.register_password_2_edit_text, "secret-2");
        assertEquals(LoginSteps.string(R.string.error_passwords_match),
                LoginSteps.toastAfter(() -> Screens.click(password, R.id.register_password_next_button)));
        LoginSteps.type(password, R.id.register_password_2_edit_text, "secret-1");
        Screens.click(password, R.id.register_password_next_button);

        RegisterPhotoActivity photo = Screens.next(password, RegisterPhotoActivity.class);
        // The phone keeps the username, never the password
        SharedPreferences preferences = SybevexActivity.getPreferences(photo);
        // The stored username must be exactly the trimmed, lower-cased address.
        assertEquals(address, preferences.getString("username", null));
        assertFalse(preferences.contains("password"));
        LoginSteps.choosePhoto(photo, R.id.register_photo_edit_button);
        // Waits until the photo upload has reached the stored user, then checks the fields that
        // registration wrote.
        JSONObject stored = LoginSteps.storedUser(ParseUser.getCurrentUser().getObjectId(), "thumbnailProfilePicture", "");
        assertEquals(address, stored.getString("username"));
        // First and last name are joined with one space.
        assertEquals("Sara Lund", stored.getString("name"));
        assertTrue(stored.has("profilePicture"));
        Screens.click(photo, R.id.register_photo_next_button);
        Screens.next(photo, MainActivity.class);
    }
}
