/*
 * Signs up a user, opens the account screen and waits until this device's Parse installation
 * points to that user. Then it follows account settings to the terms page and logs out.
 * installationUser() asks the local Parse server for the installation with this device's
 * installationId and returns its user pointer. linked() turns any failure of that lookup into
 * false, so it can serve as a polling condition.
 */
package com.sybevex.android.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.ui.login.LoginSteps;
import com.sybevex.android.ui.login.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** Account settings open the terms page, and log out goes back to Welcome. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /** The user pointer of this device's installation on Parse, or null. */
    static JSONObject installationUser() throws Exception {
        // The where clause is JSON and must be URL-encoded to go in the query string.
        String where = URLEncoder.encode("{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}", "UTF-8");
        // optJSONObject gives null when the installation has no user, which the log-out check
        // expects; getJSONObject(0) throws while no installation is stored.
        return new JSONObject(LocalServers.parse("GET", "/classes/_Installation?where=" + where, null))
                .getJSONArray("results").getJSONObject(0).optJSONObject("user");
    }

    static boolean linked() {
        try {
            return installationUser() != null;
        } catch (Exception e) {
            // Any error, such as an empty results array, counts as not linked yet.
            return false;
        }
    }

    @Test
    public void opensTermsAndLogsOut() throws Exception {
        ParseUser user = LocalServers.signUp("Nils", "Ek");
        AccountActivity account = LoginSteps.accountScreen();
        Looping.until(AccountSettingsTest::linked);
        assertEquals(user.getObjectId(), installationUser().getString("objectId"));
        Screens.click(account, R.id.toolbar_settings);
        AccountSettingsActivity settings = Screens.next(account, AccountSettingsActivity.class);

        Screens.click(settings, R.id.account_settings_terms);
        WebViewActivity terms = Screens.next(settings, WebViewActivity.class);
        assertEquals("https://legal.example/terms", shadowOf((WebView) terms.findViewById(R.id.account_webview)).getLastLoadedUrl());

        Screens.click(settings, R.id.account_settings_logout);
        Screens.next(settings, WelcomeActivity.class);
        assertNull(ParseUser.getCurrentUser());
        // Logging out empties the app's preferences, so getAll() has no entries.
        assertTrue(SybevexActivity.getPreferences(settings).getAll().isEmpty());
        assertNull(installationUser());
    }
}
