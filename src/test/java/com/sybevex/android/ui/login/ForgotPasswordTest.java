package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A3: forgot password on the password screen sends Parse's reset mail. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /** From the app's start to the password screen of the user, then "forgot" and "send". */
    static String forgotPassword(ParseUser user, boolean deleteUserFirst) throws Exception {
        LoginEmailActivity email = LoginSteps.emailScreen(user.getUsername());
        Screens.click(email, R.id.login_email_next_button);
        LoginPasswordActivity password = Screens.next(email, LoginPasswordActivity.class);
        if (deleteUserFirst) LocalServers.parse("DELETE", "/users/" + user.getObjectId(), null);
        Screens.click(password, R.id.login_password_forgot);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        return LoginSteps.toastAfter(() -> Screens.click(prompt.getButton(DialogInterface.BUTTON_POSITIVE)));
    }

    @Test
    public void sendsResetMail() throws Exception {
        ParseUser user = LoginSteps.passwordUser("Berit", "Nyman");
        File mails = new File(LocalServers.runDir(), "mail.jsonl");
        long before = mails.length();

        assertEquals(LoginSteps.string(R.string.login_password_restore_confirmation), forgotPassword(user, false));
        Looping.until(() -> mails.length() > before);
        String mail = new String(Files.readAllBytes(mails.toPath())).substring((int) before);
        assertTrue(mail, mail.contains("\"to\":\"" + user.getUsername() + "\"") && mail.contains("request_password_reset"));
    }

    @Test
    public void emailThatNoUserHasIsNotFound() throws Exception {
        ParseUser user = LoginSteps.passwordUser("Gustav", "Alm");
        assertEquals(LoginSteps.string(R.string.login_email_not_found), forgotPassword(user, true));
    }
}
