/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

import java.io.Serializable;

/** What documents and relationships carry beside their data: links and meta. */
abstract class Linked implements Serializable {
    private JsonBuffer links;
    private JsonBuffer meta;

    public JsonBuffer getLinks() {
        return links;
    }

    void setLinks(JsonBuffer links) {
        this.links = links;
    }

    public JsonBuffer getMeta() {
        return meta;
    }

    void setMeta(JsonBuffer meta) {
        this.meta = meta;
    }
}
