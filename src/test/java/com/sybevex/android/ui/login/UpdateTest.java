/*
 * Checks that Main opens the update screen for a logged-in user when an Update row names a newer
 * Android version. updateScreen creates that row and keeps its id in updateId. removeUpdate uses
 * the id, and so does the check that the user's updates field records the row. Without forceUpdate
 * the button reopens Main and the store page; with it, only the store opens.
 */
package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Main opens the update screen for a newer version; its button records it and goes on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Stays null until updateScreen has created the row, so removeUpdate deletes only a row that
     * this test created.
     */
    private String updateId;

    @After
    public void removeUpdate() throws Exception {
        // Every user's Main would show it.
        if (updateId != null) LocalServers.parse("DELETE", "/classes/Update/" + updateId, null);
    }

    /** An Update row for version 187, then the app's start with a user logged in. */
    UpdateActivity updateScreen(boolean forceUpdate) throws Exception {
        // androidVersion 187 is what makes the row count as newer; the returned objectId is kept
        // for removal and for the recorded-update check.
        updateId = new JSONObject(LocalServers.parse("POST", "/classes/Update", "{\"title\":\"Version 187\","
                + "\"text\":\"New calendar\",\"shouldPromt\":true,\"forceUpdate\":" + forceUpdate + ",\"androidVersion\":187,"
                + "\"date\":{\"__type\":\"Date\",\"iso\":\"2026-01-01T00:00:00.000Z\"}}")).getString("objectId");
        // The user signs up after the row exists, so Main's first start finds it.
        LocalServers.signUp("Kerstin", "Holm");
        Activity main = Screens.startApp();
        return Screens.next(main, UpdateActivity.class);
    }

    @Test
    public void newerVersionIsRecordedAndOpensTheStore() throws Exception {
        UpdateActivity update = updateScreen(false);
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("Version 187", LoginSteps.text(update, R.id.updateTitleView));
        assertEquals(LoginSteps.string(R.string.update_button_title), LoginSteps.text(update, R.id.updateButton));

        Screens.click(update, R.id.updateButton);
        // Main goes on, and the store opens on the app's page.
        Set<String> started = new HashSet<>();
        // The two starts may come in either order, so they go into a set: Main by its class name,
        // and the store intent, which has no component, by its data URI.
        for (int i = 0; i < 2; i++) {
            Intent next = Screens.nextIntent();
            started.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList(MainActivity.class.getName(), "market://details?id=com.sybevex.android")), started);
        // Waits until the stored user's updates field contains this row's id.
        LoginSteps.storedUser(user.getObjectId(), "updates", updateId);
    }

    @Test
    public void forcedUpdateOnlyOpensTheStore() throws Exception {
        UpdateActivity update = updateScreen(true);
        Screens.click(update, R.id.updateButton);
        assertEquals("market://details?id=com.sybevex.android", Screens.nextIntent().getDataString());
        // A forced update starts nothing after the store, so Main is not reopened.
        assertNull(shadowOf(update.getApplication()).peekNextStartedActivity());
    }
}
