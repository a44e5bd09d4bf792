/*
 * Drives a BankID login from the e-mail screen. A BankID package registered with the package
 * manager leads the e-mail step to LoginBankIdActivity, which starts the BankID app with a bankid:
 * URI holding an autostart token. While nothing has signed, two poll periods pass without any new
 * start and the screen stays open. The test then marks that token signed on the local server and
 * expects Main to start exactly once, with the user's name set.
 */
package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An organisation's member logs in with the BankID app on the device. */
@RunWith(RobolectricTestRunner.class)
public class BankIdLoginTest {

    @Test
    public void logsInOnceTheBankIdAppHasSigned() throws Exception {
        // Registering a package under this name makes the package manager report the BankID app as
        // installed, which the e-mail step checks before it picks the BankID screen.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo bankId = new PackageInfo();
        bankId.packageName = "com.bankid.bus";
        bankId.applicationInfo = new ApplicationInfo();
        bankId.applicationInfo.packageName = bankId.packageName;
        shadowOf(app.getPackageManager()).installPackage(bankId);

        LoginEmailActivity email = LoginSteps.emailScreen("olof.ek@oak.example");
        Screens.click(email, R.id.login_email_next_button);
        Intent next = Screens.nextIntent();
        assertEquals(LoginBankIdActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the intent, so the screen is built from it here; setup runs the
        // lifecycle that starts the BankID app.
        ActivityController<LoginBankIdActivity> bankIdScreen = Robolectric.buildActivity(LoginBankIdActivity.class, next).setup();
        Uri bankIdApp = Screens.nextIntent().getData();
        assertEquals("bankid", bankIdApp.getScheme());

        // The app polls every 2 s; unsigned, the login stays pending.
        Thread.sleep(4500);
        Looping.until(() -> true);
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(bankIdScreen.get().isFinishing());

        // The autostart token in the bankid URI identifies this login, so signing it on the server
        // lets the screen's next poll succeed.
        LocalServers.stub("PUT", "/stub/login/v1/bankid/" + bankIdApp.getQueryParameter("autostarttoken"), "{}");
        assertEquals(MainActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        assertEquals("Olof Ek", ParseUser.getCurrentUser().getString("name"));
        // Waits past one more poll period; a second start of Main here would mean polling went on
        // after the login succeeded.
        Thread.sleep(2500);
        Looping.until(() -> true);
        assertNull("Main opens once", shadowOf(app).peekNextStartedActivity());
        bankIdScreen.destroy();
    }
}
