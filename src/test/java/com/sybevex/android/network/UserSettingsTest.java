/*
 * Fetches the current user's settings through BackendUserSettings and holds the test thread until
 * the callback answers. getUserSettings() clears the previous result and starts the request from a
 * created SybevexActivity. It then waits until onSuccess or onClientError fills a field, which the
 * tests read afterwards. One test signs up first and sees the default settings, then those set
 * through LocalServers.setUserSettings. The other runs with nobody logged in and gets a 401 with a
 * JSON:API error body.
 */
package com.sybevex.android.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.network.jsonapi.backend.BackendUserSettings;
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject;
import com.sybevex.android.network.jsonapi.backend.JsonApi;
import com.sybevex.android.network.jsonapi.models.user.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import moe.banana.jsonapi2.Document;
import moe.banana.jsonapi2.ObjectDocument;

/**
 * A user logged in to the local Parse server reads the settings that
 * MainActivity loads on every start, through the app's BackendUserSettings over https.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    /**
     * volatile, so that a value written on whatever thread runs the callback is seen by the
     * waiting loop.
     */
    private volatile UserSettings settings;
    private volatile Integer errorStatus;
    private volatile String errorBody;

    private void getUserSettings() throws Exception {
        // Both are reset so that the second call in a test waits for its own answer, not the
        // previous one.
        settings = null;
        errorStatus = null;
        SybevexActivity activity = Robolectric.buildActivity(SybevexActivity.class).create().get();
        new BackendUserSettings(activity).getUserSettings(new JSONAPICallbackObject<UserSettings>() {
            @Override
            public void onSuccess(ObjectDocument<UserSettings> responseDoc) {
                settings = responseDoc.get();
            }

            @Override
            public void onClientError(Integer statusCode, String responseBody) {
                // errorBody is written before errorStatus because the wait ends as soon as
                // errorStatus is set, and the volatile write makes the body visible by then.
                errorBody = responseBody;
                errorStatus = statusCode;
            }

            @Override
            public void onFailure() {
            }
        });
        // onFailure sets nothing, so only a success or a client error ends this wait.
        Looping.until(() -> settings != null || errorStatus != null);
    }

    @Test
    public void newUserGetsTheDefaultsAndTheSettingsATestSets() throws Exception {
        ParseUser user = LocalServers.signUp("Anna", "Berg");

        getUserSettings();

        assertEquals(user.getObjectId(), settings.getId());
        assertArrayEquals(new String[] {"calendar", "menu", "schedule", "presence"}, settings.modules);
        assertArrayEquals(new String[] {"guardian"}, settings.roles);
        assertArrayEquals(new String[0], settings.prohibitions);
        assertNull(settings.exportRestrictedTo);

        // a staff user, as a test makes one
        LocalServers.setUserSettings(user.getObjectId(), "{\"roles\":[\"teacher\"],\"prohibitions\":[\"CannotCreateGroup\"]}");
        getUserSettings();

        // Only roles and prohibitions were set, and both replace the defaults on the second read.
        assertArrayEquals(new String[] {"teacher"}, settings.roles);
        assertArrayEquals(new String[] {"CannotCreateGroup"}, settings.prohibitions);
    }

    @Test
    public void withoutASessionTokenTheBackendAnswers401() throws Exception {
        getUserSettings();

        // No sign-up ran, so the request carries no session token.
        assertEquals(Integer.valueOf(401), errorStatus);
        Document doc = new JsonApi().fromJson(errorBody);
        // JSON:API gives an error's status as a string, hence "401" and not a number.
        assertEquals("401", doc.getErrors().get(0).getStatus());
    }
}
