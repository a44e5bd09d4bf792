/*
 * Checks both outcomes of "forgot password". For a known user, Parse sends a reset mail. For a
 * user deleted after the e-mail step, the app reports the address as not found. forgotPassword
 * walks the screens for both cases and answers the toast that follows the confirm dialog.
 */
package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forgot password on the password screen sends Parse's reset mail. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /** From the app's start to the password screen of the user, then "forgot" and "send". */
    static String forgotPassword(ParseUser user, boolean deleteUserFirst) throws Exception {
        LoginEmailActivity email = LoginSteps.emailScreen(user.getUsername());
        Screens.click(email, R.id.login_email_next_button);
        LoginPasswordActivity password = Screens.next(email, LoginPasswordActivity.class);
        // Deleting between the e-mail and password screens lets the e-mail check pass while the
        // reset request itself finds no user.
        if (deleteUserFirst) LocalServers.parse("DELETE", "/users/" + user.getObjectId(), null);
        Screens.click(password, R.id.login_password_forgot);
        return LoginSteps.toastAfter(LoginSteps::confirmDialog);
    }

    @Test
    public void sendsResetMail() throws Exception {
        ParseUser user = LoginSteps.passwordUser("Berit", "Nyman");
        assertEquals(LoginSteps.string(R.string.login_password_restore_confirmation), forgotPassword(user, false));
        // Only the reset path and its token parameter are checked, not the host.
        assertTrue(LoginSteps.mailTo(user.getUsername()).contains("/request_password_reset?token="));
    }

    @Test
    public void emailThatNoUserHasIsNotFound() throws Exception {
        ParseUser user = LoginSteps.passwordUser("Gustav", "Alm");
        assertEquals(LoginSteps.string(R.string.login_email_not_found), forgotPassword(user, true));
    }
}
