/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.List;

/** A to-many relationship: its linkages (null when the document gave no data) and its links. */
public class HasMany<T extends Resource> extends Linked {
    private List<ResourceIdentifier> linkage;

    public HasMany() {
    }

    public List<ResourceIdentifier> getLinkage() {
        return linkage;
    }

    void setLinkage(List<ResourceIdentifier> linkage) {
        this.linkage = linkage;
    }

    /**
     * The linked resources that the document holds, in linkage order. Linkages the document does
     * not hold are left out.
     */
    @SuppressWarnings("unchecked")
    public List<T> get(Document document) {
        List<T> resources = new ArrayList<>();
        if (linkage == null || document == null) return resources;
        for (ResourceIdentifier identifier : linkage) {
            Resource resource = document.find(identifier);
            if (resource != null) resources.add((T) resource);
        }
        return resources;
    }
}
