package com.sybevex.android.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.network.jsonapi.backend.Backend;
import com.sybevex.android.network.jsonapi.backend.JsonApi;
import com.sybevex.android.network.jsonapi.backend.RequestCallback;
import com.sybevex.android.network.jsonapi.models.user.UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import moe.banana.jsonapi2.Document;
import moe.banana.jsonapi2.ObjectDocument;

/**
 * B1 (user settings): the settings MainActivity loads on every start, read from the local backend
 * the way BackendUserSettings reads them, for a user signed up on the local Parse server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    private static final String SETTINGS = "https://backend.example/api/user/v1/settings";

    private Backend backend;

    /** What the request ended with: settings, a client error, or a failure. */
    private volatile UserSettings settings;
    private volatile Integer errorStatus;
    private volatile String errorBody;
    private volatile Exception failure;

    @Before
    public void setUp() {
        LocalServers.initParse();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        backend = new Backend(activity, false);
    }

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseTestReset.destroy();
    }

    /** BackendUserSettings.getUserSettings, on the app's Backend (it needs a SybevexActivity). */
    private void getUserSettings() throws Exception {
        settings = null;
        errorStatus = null;
        failure = null;
        backend.getRequest(SETTINGS, new RequestCallback() {
            @Override
            public void onSuccess(String body) throws Exception {
                Document doc = backend.getMoshi().adapter(Document.class).fromJson(body);
                ObjectDocument<UserSettings> objDoc = doc.asObjectDocument();
                settings = objDoc.get();
            }

            @Override
            public void onClientError(Integer status, String body) {
                errorBody = body;
                errorStatus = status;
            }

            @Override
            public void onFailure(Activity context, Exception e) {
                failure = e;
            }
        });
        Looping.until(() -> settings != null || errorStatus != null || failure != null);
        if (failure != null) throw failure;
    }

    @Test
    public void newUserGetsTheDefaultsAndTheSettingsATestSets() throws Exception {
        ParseUser user = LocalServers.signUp("Anna", "Berg");

        getUserSettings();

        assertNull("client error " + errorStatus + " " + errorBody, errorStatus);
        assertEquals(user.getObjectId(), settings.getId());
        assertArrayEquals(new String[] {"calendar", "menu", "schedule", "presence"}, settings.modules);
        assertArrayEquals(new String[] {"guardian"}, settings.roles);
        assertArrayEquals(new String[0], settings.prohibitions);
        assertArrayEquals(new String[] {"new-invites", "invite-by-email"}, settings.featureToggles);
        assertNull(settings.exportRestrictedTo);

        // a staff user, as a test makes one
        LocalServers.setUserSettings(user.getObjectId(), "{\"roles\":[\"teacher\"],\"prohibitions\":[\"CannotCreateGroup\"]}");
        getUserSettings();

        assertArrayEquals(new String[] {"teacher"}, settings.roles);
        assertArrayEquals(new String[] {"CannotCreateGroup"}, settings.prohibitions);
        assertArrayEquals(new String[] {"calendar", "menu", "schedule", "presence"}, settings.modules);
    }

    @Test
    public void withoutASessionTokenTheBackendAnswers401() throws Exception {
        assertNull(ParseUser.getCurrentUser());

        getUserSettings();

        assertEquals(Integer.valueOf(401), errorStatus);
        assertNull(settings);
        Document doc = new JsonApi().fromJson(errorBody);
        assertEquals("401", doc.getErrors().get(0).getStatus());
    }
}
