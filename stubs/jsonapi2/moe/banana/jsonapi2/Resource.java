/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

/**
 * A JSON:API resource. Subclasses name their type with {@link JsonApi}; their fields are its
 * attributes, and fields of type {@link HasOne} or {@link HasMany} its relationships.
 */
public abstract class Resource extends ResourceIdentifier {
    private JsonBuffer links;
    private JsonBuffer meta;
    private Document document;

    protected Resource() {
        JsonApi annotation = getClass().getAnnotation(JsonApi.class);
        if (annotation != null) {
            setType(annotation.type());
        }
    }

    public JsonBuffer getLinks() {
        return links;
    }

    public void setLinks(JsonBuffer links) {
        this.links = links;
    }

    public JsonBuffer getMeta() {
        return meta;
    }

    public void setMeta(JsonBuffer meta) {
        this.meta = meta;
    }

    /** The document this resource was read from or put in; relationships resolve against it. */
    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
