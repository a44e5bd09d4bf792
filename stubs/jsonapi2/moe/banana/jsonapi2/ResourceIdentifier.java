/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

import java.io.Serializable;
import java.util.Objects;

/** A type and id pair: a resource linkage, and the base of every resource. */
public class ResourceIdentifier implements Serializable {
    private String type;
    private String id;

    public ResourceIdentifier() {
    }

    public ResourceIdentifier(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    boolean identifies(ResourceIdentifier other) {
        return other != null && Objects.equals(type, other.type) && Objects.equals(id, other.id);
    }
}
