/*
 * Logs in a member of an organisation that has its own web sign-in. The e-mail screen names the
 * organisation in a toast and opens LoginWebviewActivity at the organisation's authorize URL.
 * signInOnPage plays the page by sending the WebView to its callback. With a code, the app ends on
 * Main with the user and installation set; without one, the screen finishes with nobody logged in.
 */
package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.sybevex.android.Looping;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An organisation's member logs in through its web sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {

    /** Plays the WebView and the sign-in page: the page sends the WebView to its redirect_uri. */
    static void signInOnPage(LoginWebviewActivity screen, String code) throws Exception {
        WebView webView = screen.findViewById(R.id.webview);
        // redirect_uri and state are read from the authorize URL the screen loaded, so the
        // callback matches what the app asked for.
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        String callback = page.getQueryParameter("redirect_uri") + "?state=" + page.getQueryParameter("state") + "&code=" + code;
        // Calls the WebView's client as the page's redirect would, which is how the app receives
        // the code.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
    }

    @Test
    public void memberLogsInOnTheOrganisationsPage() throws Exception {
        LoginEmailActivity email = LoginSteps.emailScreen("eva.strand@birch.example");
        assertEquals(LoginSteps.string(R.string.login_integration_message, "Birch School"),
                LoginSteps.toastAfter(() -> Screens.click(email, R.id.login_email_next_button)));
        LoginWebviewActivity web = Screens.next(email, LoginWebviewActivity.class);
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("https://login.birch.example/authorize?"));

        signInOnPage(web, "signed-in");
        Screens.next(web, MainActivity.class);
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("eva.strand@birch.example", user.getUsername());
        assertEquals("Eva Strand", user.getString("name"));
        // The installation must point at the logged-in user as well.
        assertEquals(user, ParseInstallation.getCurrentInstallation().getParseUser("user"));
    }

    @Test
    public void pageThatGivesNoCodeEndsTheLogin() throws Exception {
        LoginEmailActivity email = LoginSteps.emailScreen("eva.strand@birch.example");
        Screens.click(email, R.id.login_email_next_button);
        LoginWebviewActivity web = Screens.next(email, LoginWebviewActivity.class);

        signInOnPage(web, "");
        // Without a code the screen finishes by itself, and the missing current user shows that
        // the login did not complete.
        Looping.until(web::isFinishing);
        assertNull(ParseUser.getCurrentUser());
    }
}
