/*
 * Moves a user who has a Facebook id over to password login. The user goes from the login screen
 * through the migration info and e-mail screens and confirms the reset. The new password is then
 * set over HTTP as a browser would, and the user logs in with it. resetPassword needs the mail to
 * have arrived, so it reads it through LoginSteps.mailTo. The main looper is then idled so that
 * the app can move on to the password screen.
 */
package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A Facebook user moves to password login: info, e-mail, reset mail, new password, login. */
@RunWith(RobolectricTestRunner.class)
public class FacebookMigrationTest {

    /** Plays the browser on the reset link of the mail: Parse's page sets the new password. */
    static void resetPassword(String mail, String newPassword) throws Exception {
        // Group 1 is the reset URL up to request_password_reset and group 2 the token after
        // "?token="; if no link matches, the test fails and shows the mail's text.
        Matcher link = Pattern.compile("(http\\S+request_password_reset)\\?token=(\\w+)").matcher(mail);
        assertTrue(mail, link.find());
        // The reset form is posted directly with the token and the new password, marked by
        // X-Requested-With as a script request; only a 200 answer passes.
        Request post = new Request.Builder().url(link.group(1)).header("X-Requested-With", "XMLHttpRequest")
                .post(new FormBody.Builder().add("token", link.group(2)).add("new_password", newPassword).build()).build();
        try (Response response = new OkHttpClient().newCall(post).execute()) {
            assertEquals(200, response.code());
        }
    }

    @Test
    public void facebookUserMovesToPasswordLogin() throws Exception {
        ParseUser user = LoginSteps.passwordUser("Frans", "Berg");
        // Setting fbId on the stored user is what makes the app treat this password user as a
        // Facebook user.
        LocalServers.parse("PUT", "/users/" + user.getObjectId(), "{\"fbId\":\"10001\"}");

        Activity welcome = Screens.startApp();
        Screens.click(welcome, R.id.login_button);
        Activity login = Screens.next(welcome, LoginActivity.class);
        Screens.click(login, R.id.loginFacebookButton);
        Activity info = Screens.next(login, FacebookMigrationInfoActivity.class);
        Screens.click(info, R.id.nextButton);
        Activity email = Screens.next(info, FacebookMigrationEmailActivity.class);
        // The spaces around the address check that the app trims it before it looks the user up.
        LoginSteps.type(email, R.id.loginFBEmailEditText, "  " + user.getUsername() + " ");
        Screens.click(email, R.id.loginFBEmailNextButton);
        assertEquals(LoginSteps.string(R.string.login_password_restore_confirmation),
                LoginSteps.toastAfter(LoginSteps::confirmDialog));
        resetPassword(LoginSteps.mailTo(user.getUsername()), "new-secret");

        // Moves the main looper's clock on by a second, so that work posted with a delay after the
        // reset runs and the password screen can open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LoginPasswordActivity password = Screens.next(email, LoginPasswordActivity.class);
        LoginSteps.type(password, R.id.login_password_input, "new-secret");
        Screens.click(password, R.id.login_password_next);
        Screens.next(password, MainActivity.class);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }
}
