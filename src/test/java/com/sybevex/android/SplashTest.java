/*
 * Checks where Splash sends the user at start. route() runs Splash through its full start-up,
 * waits until Splash launches a screen and returns that intent. Each test then checks the target
 * class and builds that screen from the same intent. Whether a user signed up beforehand decides
 * the branch: Welcome with its two buttons, or Main with a three-page pager.
 */
package com.sybevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.sybevex.android.ui.login.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Splash routes to Welcome when nobody is logged in, and to Main, with its three tabs, when
 * a user of the local Parse server is.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** Starts Splash, lets it route, and returns the screen it started. */
    private static Intent route() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        Looping.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void opensWelcomeWhenLoggedOut() throws Exception {
        Intent next = route();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        // The screen is built from the intent Splash sent, so any extras Splash put in it are
        // present.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.register_button).getVisibility());
    }

    @Test
    public void opensMainWithThreeTabsWhenLoggedIn() throws Exception {
        // The sign-up must come before route(), because Splash reads the login state while it
        // starts.
        LocalServers.signUp("Astrid", "Lind");

        Intent next = route();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Pages count from zero, so 1 is the middle of the three tabs.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(main.findViewById(R.id.tabLayout));
    }
}
