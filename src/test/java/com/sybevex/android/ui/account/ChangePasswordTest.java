/*
 * Drives the change-password screen through three attempts: a confirmation that doesn't match, a
 * wrong current password, and a correct change. enter() fills the three fields and presses save,
 * and error() reads the error set on a field. Afterwards the test logs out and logs in with the
 * new password.
 */
package com.sybevex.android.ui.account;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.login.LoginSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change the password on the account screen; afterwards the new one logs in. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    static CharSequence error(AccountPasswordActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    static void enter(AccountPasswordActivity screen, String current, String next, String confirm) throws Exception {
        LoginSteps.type(screen, R.id.account_password_current, current);
        LoginSteps.type(screen, R.id.account_password_new, next);
        LoginSteps.type(screen, R.id.account_password_confirm, confirm);
        Screens.click(screen, R.id.toolbar_right);
    }

    @Test
    public void changesPasswordAfterCheckingTheCurrentOne() throws Exception {
        ParseUser user = LocalServers.signUp("Maja", "Sund");
        AccountActivity account = LoginSteps.accountScreen();
        Screens.click(account, R.id.account_change_password);
        AccountPasswordActivity screen = Screens.next(account, AccountPasswordActivity.class);

        enter(screen, "password-1", "new-secret", "new-secrets");
        // The mismatch is reported on the confirm field at once, without waiting.
        assertEquals(LoginSteps.string(R.string.error_passwords_match), error(screen, R.id.account_password_confirm).toString());

        enter(screen, "wrong-password", "new-secret", "new-secret");
        // The wrong current password is only reported after a wait, so the error is polled; it may
        // still be null on the first checks.
        Looping.until(() -> error(screen, R.id.account_password_current) != null
                && error(screen, R.id.account_password_current).toString().equals(LoginSteps.string(R.string.error_password_wrong)));

        // password-1 works here as the current password, the one the signed-up user has.
        enter(screen, "password-1", "new-secret", "new-secret");
        Looping.until(screen::isFinishing);

        ParseUser.logOut();
        // Logging in with the new password must return the same user.
        assertEquals(user.getObjectId(), Looping.await(ParseUser.logInInBackground(user.getUsername(), "new-secret")).getObjectId());
    }
}
