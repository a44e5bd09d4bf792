/*
 * Parses JSON:API notification pages with the app's JsonApi setup and reads them through Backend's
 * static helpers. The first test reads one resource's attributes and self link, the page's next
 * and prev links, and the unread count from meta. The second reads an empty last page whose links
 * and meta lack those entries. A null meta also yields zero unread.
 */
package com.sybevex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sybevex.android.network.jsonapi.backend.Backend;
import com.sybevex.android.network.jsonapi.backend.JsonApi;
import com.sybevex.android.network.jsonapi.models.notifications.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import moe.banana.jsonapi2.ArrayDocument;
import moe.banana.jsonapi2.Document;

/**
 * A page of notifications as the backend sends it, read the way BackendNotifications reads
 * it: the resources, the next page from the document's links, the unread count from its meta.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsDocumentTest {

    /**
     * Links are relative paths here; the assertions expect them turned into absolute addresses on
     * the backend's host, with the next link's query key kept percent-encoded as sent.
     */
    private static final String PAGE = "{"
            + "\"data\":[{\"type\":\"notifications\",\"id\":\"41\","
            + "\"attributes\":{\"title\":\"Anna liked your post\",\"isRead\":false,\"photoParseId\":\"p1\",\"view\":\"photo\"},"
            + "\"relationships\":{\"next\":{\"data\":{\"type\":\"notifications\",\"id\":\"40\"}}},"
            + "\"links\":{\"self\":\"/api/notifications/v1/notifications/41\"}}],"
            + "\"links\":{\"self\":\"/api/notifications/v1/notifications\","
            + "\"next\":\"/api/notifications/v1/notifications?page%5Bbefore%5D=41\",\"prev\":null},"
            + "\"meta\":{\"unreadNotifications\":3}}";

    @Test
    public void readsResourcesLinksAndMeta() throws Exception {
        // This goes through the Moshi adapter directly, while the second test uses
        // JsonApi.fromJson, so both ways of reading are covered.
        Document document = new JsonApi().getMoshi().adapter(Document.class).fromJson(PAGE);
        ArrayDocument<Notification> page = document.asArrayDocument();

        assertEquals(1, page.size());
        Notification notification = page.get(0);
        assertEquals("41", notification.getId());
        assertEquals("Anna liked your post", notification.getTitle());
        assertFalse(notification.isRead());
        assertEquals("photo", notification.getView());
        // selfURL puts the backend's base address in front of the resource's relative self link.
        assertEquals("https://backend.service.example/api/notifications/v1/notifications/41", notification.selfURL());

        assertEquals("https://backend.service.example/api/notifications/v1/notifications?page%5Bbefore%5D=41",
                Backend.getNextLink(page.getLinks()));
        // prev is JSON null in the page, and it reads as a null link.
        assertNull(Backend.getPrevLink(page.getLinks()));
        assertEquals(3, Backend.getUnreadNotifications(page.getMeta()));
    }

    @Test
    public void lastPageHasNoNextLinkAndAMissingCountIsZero() throws Exception {
        Document document = new JsonApi().fromJson(
                "{\"data\":[],\"links\":{\"self\":\"/api/notifications/v1/notifications\"},\"meta\":{}}");
        ArrayDocument<Notification> page = document.asArrayDocument();

        assertEquals(0, page.size());
        // links holds only self, so there is no next page and the result is null.
        assertNull(Backend.getNextLink(page.getLinks()));
        assertEquals(0, Backend.getUnreadNotifications(page.getMeta()));
        // A null meta is accepted and also counts as zero.
        assertEquals(0, Backend.getUnreadNotifications(null));
    }
}
