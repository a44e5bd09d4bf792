/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

/** A to-one relationship: its linkage (may be null) and its links. */
public class HasOne<T extends Resource> extends Linked {
    private ResourceIdentifier linkage;

    public HasOne() {
    }

    public HasOne(String type, String id) {
        this.linkage = new ResourceIdentifier(type, id);
    }

    public ResourceIdentifier getLinkage() {
        return linkage;
    }

    void setLinkage(ResourceIdentifier linkage) {
        this.linkage = linkage;
    }

    /** The linked resource found in the document's data or included, or null. */
    @SuppressWarnings("unchecked")
    public T get(Document document) {
        return document == null ? null : (T) document.find(linkage);
    }
}
