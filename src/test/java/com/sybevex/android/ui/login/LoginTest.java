/*
 * Covers the e-mail screen's three answers. A password user reaches the password screen and logs
 * in, an unknown address is refused, and a user with a Facebook id is sent to the Facebook option.
 * Each case starts the app afresh through LoginSteps.emailScreen and reads the outcome from a
 * toast or the next screen.
 */
package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in with e-mail and password, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        ParseUser user = LoginSteps.passwordUser("Ingrid", "Moberg");
        // Typing the address in upper case checks that the lookup ignores case.
        LoginEmailActivity email = LoginSteps.emailScreen(user.getUsername().toUpperCase());
        Screens.click(email, R.id.login_email_next_button);

        LoginPasswordActivity password = Screens.next(email, LoginPasswordActivity.class);
        // The info line greets the user by first name, here "Ingrid".
        assertEquals(LoginSteps.string(R.string.login_password_info, "Ingrid"), LoginSteps.text(password, R.id.login_password_info));
        LoginSteps.type(password, R.id.login_password_input, "wrong-password");
        // A wrong password leaves the screen open and shows the server's error text in a toast.
        assertEquals("Invalid username/password.", LoginSteps.toastAfter(() -> Screens.click(password, R.id.login_password_next)));

        // passwordUser signs up with "password-1", so this attempt succeeds.
        LoginSteps.type(password, R.id.login_password_input, "password-1");
        Screens.click(password, R.id.login_password_next);
        Screens.next(password, MainActivity.class);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        assertNotNull(ParseUser.getCurrentUser().getSessionToken());
    }

    @Test
    public void unknownEmailIsNotFound() throws Exception {
        // System.nanoTime gives an address that no earlier run can have registered.
        LoginEmailActivity email = LoginSteps.emailScreen("nobody." + System.nanoTime() + "@example.com");
        assertEquals(LoginSteps.string(R.string.login_email_not_found),
                LoginSteps.toastAfter(() -> Screens.click(email, R.id.login_email_next_button)));
    }

    @Test
    public void facebookUserIsSentToTheFacebookOption() throws Exception {
        ParseUser user = LoginSteps.passwordUser("Harald", "Fors");
        // fbId marks the user as a Facebook user, so the e-mail step refuses the password path.
        LocalServers.parse("PUT", "/users/" + user.getObjectId(), "{\"fbId\":\"10002\"}");
        LoginEmailActivity email = LoginSteps.emailScreen(user.getUsername());
        assertEquals(LoginSteps.string(R.string.login_email_fb_user),
                LoginSteps.toastAfter(() -> Screens.click(email, R.id.login_email_next_button)));
    }
}
