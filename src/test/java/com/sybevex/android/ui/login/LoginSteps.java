package com.sybevex.android.ui.login;

import android.app.Activity;
import android.widget.TextView;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps the login and account tests share (area A). */
final class LoginSteps {
    private LoginSteps() {}

    /** A user who signed up with a password ("password-1") and logged out again. */
    static ParseUser passwordUser(String firstName, String lastName) throws Exception {
        ParseUser user = LocalServers.signUp(firstName, lastName);
        ParseUser.logOut();
        return user;
    }

    /** From the app's start: Welcome, Log in, then the e-mail screen with the address typed. */
    static LoginEmailActivity emailScreen(String email) throws Exception {
        Activity welcome = Screens.startApp();
        Screens.click(welcome, R.id.login_button);
        Activity login = Screens.next(welcome, LoginActivity.class);
        Screens.click(login, R.id.loginEmailButton);
        LoginEmailActivity screen = Screens.next(login, LoginEmailActivity.class);
        type(screen, R.id.login_email_edit_text, email);
        return screen;
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    interface Step { void run() throws Exception; }

    /** Takes the step, waits for the toast it shows and answers its text. */
    static String toastAfter(Step step) throws Exception {
        ShadowToast.reset();
        step.run();
        Looping.until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
